/*
 * Sends a command request to the applet's host and reads one reply line per pair of device address
 * and selected command checkbox. Each reply other than "1" adds a row to the rt.errorCommands
 * grid. The counter cp walks the addresses and wraps at total_uid, and csel then moves to the next
 * selected checkbox. Afterwards it shows success or failure in cmdWindowJLabel and sets
 * sendingBool to 0, which ends CommandBlinkThread. On both paths it clears every checkbox and
 * resets doingSomething.
 */
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Panel;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

class CommandSendThread extends Thread
{
private final RT rt;

    CommandSendThread(RT rt)
    {
        this.rt = rt;
    }

    public void run()
    {

        BufferedReader in=null;
        try
         {
          int eLines=0, csel=0;
          URLConnection conn=null;
          PrintWriter out;
          String inputLine, urlio;
          GridBagConstraints c_e_window = new GridBagConstraints();
          int cp=0;
          urlio = "http://" + rt.getCodeBase().getHost()+rt.pass_url;
          conn = new URL(urlio).openConnection();
          // For model 500, stringa_500 is written as the request body before the reply is read;
          // other models send no body.
          if(rt.xweb_model == 500)
           {
            conn.setDoOutput(true);
            out = new PrintWriter(conn.getOutputStream());
            out.println(rt.stringa_500);
            out.close();
           }
          in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
          while ((inputLine = in.readLine()) != null)
          {
           // At the start of each round of addresses (cp == 0), csel skips to the next selected
           // checkbox. For example, with total_uid = 3 and checkboxes 1 and 4 selected, replies
           // 1–3 belong to checkbox 1 and replies 4–6 to checkbox 4. An exception here is only
           // printed.
           try
            {
             /* sistemo l'indice della casella di spunta selezionata (csel) con quello dell'indirizzo (cp)*/
             if(cp==0)while(csel<=rt.total_cmd && !rt.cboxes[csel].isSelected())csel++;
            }
           catch(Exception e){System.err.println(e);}
           // A reply of "0" gets langStrings[22] as the cause and any other non-"1" reply gets
           // langStrings[23].
           if(!inputLine.equals("1"))
            {
             String dix_nameS = "";
             // The device name is empty when no device address matches; when several match, the
             // last one is kept.
             for(int lk=0;lk<rt.dnr;lk++)
              if(rt.cboxes_uid[cp].equals(rt.disp[lk].adr)) dix_nameS = rt.disp[lk].nome;

             // Error row eLines has three columns: device name, command text and cause.
             c_e_window.gridx=0;
             c_e_window.gridy=eLines;
             c_e_window.gridwidth=1;
             c_e_window.gridheight=1;
             c_e_window.fill=GridBagConstraints.BOTH;
             c_e_window.anchor=GridBagConstraints.NORTHWEST;
             c_e_window.weightx=0.5;
             c_e_window.weighty=0.0;
             JLabel j_e_lab = new JLabel(dix_nameS, SwingConstants.LEFT);
             j_e_lab.setOpaque(true);
             j_e_lab.setBackground(rt.blu_scuro);
             rt.errorCommands.getContentPane().add(j_e_lab,c_e_window);
             c_e_window.gridx=1;
             JLabel j_e_cbox_lab = new JLabel(rt.cboxes[csel].getText(), SwingConstants.LEFT);
             j_e_cbox_lab.setOpaque(true);
             j_e_cbox_lab.setBackground(rt.blu_scuro);
             rt.errorCommands.getContentPane().add(j_e_cbox_lab,c_e_window);

             /*Aggiungo la label con in causa dell'errore*/
             
             c_e_window.gridx=2;
             // The cause column takes no extra width, so any spare width goes to the first two
             // columns.
             c_e_window.weightx=0.0;
             if(inputLine.equals("0"))
              {
               JLabel j_e_oclab = new JLabel(rt.langStrings[22], SwingConstants.RIGHT);
               j_e_oclab.setOpaque(true);
               j_e_oclab.setBackground(rt.blu_scuro);
               rt.errorCommands.getContentPane().add(j_e_oclab,c_e_window);
              }
             else
              {
               JLabel j_e_oclab = new JLabel(rt.langStrings[23], SwingConstants.RIGHT);
               j_e_oclab.setOpaque(true);
               j_e_oclab.setBackground(rt.blu_scuro);
               rt.errorCommands.getContentPane().add(j_e_oclab,c_e_window);
              }

              eLines++;
            }
           // cp advances on every reply, successful or not, so replies must arrive in address
           // order for each checkbox.
           cp++;
           if(cp == rt.total_uid)
            {
             cp = 0;
             csel++;
            }
          }
          in.close();
          rt.sendingBool = 0;
          if(eLines == 0)
           {
            rt.cmdWindowJLabel.setText(rt.langStrings[20]);
            rt.cmdWindowJLabel.setForeground(new Color(65382));
           }
          else
           {
            rt.cmdWindowJLabel.setText(rt.langStrings[21]);
            rt.cmdWindowJLabel.setForeground(Color.red);
            // With n error rows the footer goes to grid row n+1, and eLines = n+1 sizes the
            // window.
            eLines++;
            c_e_window.gridx=0;
            c_e_window.gridy=eLines;
            c_e_window.gridwidth=3;
            c_e_window.gridheight=1;
            c_e_window.fill=GridBagConstraints.BOTH;
            c_e_window.anchor=GridBagConstraints.NORTHWEST;
            c_e_window.weightx=0.0;
            c_e_window.weighty=0.0;
            Panel t_eWin = new Panel();
            JLabel j_e_lab = new JLabel(rt.langStrings[24]);
            j_e_lab.setBackground(rt.blu_scuro);
            t_eWin.setBackground(rt.blu_scuro);
            j_e_lab.setOpaque(true);
            t_eWin.add(j_e_lab);
            JLabel j_e_oclab = new JLabel(rt.langStrings[25]);
            j_e_oclab.setBackground(rt.blu_scuro);
            j_e_oclab.setOpaque(true);
            t_eWin.add(j_e_oclab);
            rt.errorCommands.getContentPane().add(t_eWin,c_e_window);
            // The window is 360 px wide and centred horizontally, and its height is 28 px per line
            // plus 32. For example, with two errors eLines is 3, so the height is 116 and the top
            // is 50 − 58 px from screen mid-height.
            rt.errorCommands.setBounds((rt.screenSize.width/2) - 180,(rt.screenSize.height/2)+50-((eLines*28+32)/2),360, (28*eLines)+32);
            rt.errorCommands.setVisible(true);
           }
         }
        catch(Exception e)
         {
          // On any failure the stream is closed, blinking stops, langStrings[26] is shown and no
          // error window opens.
          System.err.println(e);
          try{if(in!=null)in.close();}catch(Exception e2){}
          rt.sendingBool = 0;
          rt.cmdWindowJLabel.setText(rt.langStrings[26]);
         }
        // These steps run after both success and failure.
        for(int b=0;b<rt.total_cmd;b++)
         rt.cboxes[b].setSelected(false);
        rt.cmdWindow.setCursor(rt.defaultCursor);
        rt.doingSomething = 0;
        rt.repaint();
   }

}
