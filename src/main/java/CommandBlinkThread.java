/**
 * Flashes langStrings[18] on cmdWindowJLabel, shown first and then alternated with empty text
 * every 650 ms, while rt.sendingBool is 1; CommandSendThread sets it to 0 when a send ends, which
 * stops the loop.
 */
class CommandBlinkThread extends Thread
{
private final RT rt;

    CommandBlinkThread(RT rt)
    {
        this.rt = rt;
    }

    public void run()
    {

    try
     {
      boolean pbool=true;
      while(rt.sendingBool == 1)
       {
        sleep(650);
        if(rt.sendingBool == 1)
         {
          if(pbool)  rt.cmdWindowJLabel.setText(rt.langStrings[18]);
          else rt.cmdWindowJLabel.setText("");
          if(pbool)pbool=false;
          else pbool = true;
         }
       }
      }
     catch(Exception e){}
    }

}
