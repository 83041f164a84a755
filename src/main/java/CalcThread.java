/*
 * Walks the devices of the selected class in order and, for each one, reads slash-separated rows
 * from the stat-lite CGI on the applet's host. From those rows it builds the alarm list, averages
 * the values into chart points and fills the owner's status labels, chart panel and text snapshot.
 * It shares state with the owner through its fields: loading is set while downloads run and is
 * read by BlinkThread, and stopCalc is checked between devices and after every row. The final
 * pass, reached when all devices are done or a stop is seen, colours the highest and lowest status
 * percentages, re-enables the snapshot controls and restores the cursors. choicePrincipali chooses
 * between a date-range query on DB 7 using sam2/avg2 and a DB 6 query using sam1/avg1.
 */
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Label;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

class CalcThread extends Thread
{
    /**
     * Owner applet whose widgets, device tables and flags this thread reads and updates directly.
     */
    private final TOnOff owner;

	CalcThread(TOnOff to)
	{
		this.owner = to;
	}

	public void run(){
		// Index of the device being processed, used both into the class's dispositivi and into the
		// per-device UI arrays; it advances once per device, even when that device fails.
		int dispOrd=0;

		owner.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		owner.mainDialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));

		int grupo = owner.getClassNR(owner.classesList.getSelectedIndex());
		// Sample interval in seconds, with finestra as the averaging window in seconds; with sam
		// "0.5" and avg "4" these become 30 and 120. An unparsable avg keeps finestra at 40, and
		// an unparsable sam keeps the interval at 30.
		int campionamento=30;
		int finestra=40;
		
		// Database number sent as DB=; it stays 6 in the plain mode and becomes 7 once the
		// date-range query string is built.
		int dbase=6;
		
		String stringa_gs;
		if (owner.choicePrincipali.getState()) 
		{
			try{
   				float f=Float.parseFloat(owner.sam2.getText());
				// Minutes become seconds, truncated by the int cast, so 1.25 gives 75.
				f=f*60;
				campionamento=(int) f;
			}catch(Exception e){}
			try{
				finestra=Integer.parseInt(owner.avg2.getText());
				finestra*=campionamento;
			}catch(Exception e){}

				// Two-digit years are offset by 2000, e.g. 23 becomes 2023; a non-numeric year
				// ends the run here, before any download starts, with the cursors restored.
				try{
				stringa_gs="&TYPE=2&FA="+owner.from_a.getText()+"&FB="+owner.from_b.getText()+"&FC="+(Integer.parseInt(owner.from_c.getText())+2000)
					+"&FD="+owner.from_d.getText()+"&FE="+owner.from_e.getText()
					+"&TA="+owner.to_a.getText()+"&TB="+owner.to_b.getText()+"&TC="+(Integer.parseInt(owner.to_c.getText())+2000)
					+"&TD="+owner.to_d.getText()+"&TE="+owner.to_e.getText()
					+"&CAMP="+campionamento;
				}catch(Exception e){
					owner.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					owner.mainDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					return;
				}
				dbase=7;
		}
		else
		{
			try{
				float f=Float.parseFloat(owner.sam1.getText());
				f=f*60;
				campionamento=(int) f;
			}catch(Exception e){}
			try{
				finestra=Integer.parseInt(owner.avg1.getText());
				finestra*=campionamento;
			}catch(Exception e){}
			// The plain mode sends no date fields, only the fixed HTO=500 and the interval.
			stringa_gs="&TYPE=1&HTO=500&CAMP="+campionamento;
		}
		
		// Row buffers shared by all devices and never cleared between them; n counts the rows of
		// the current device, so only indexes below n are meaningful.
		float[] full_vals = new float[owner.MAX_DATI];
		long[] full_times = new long[owner.MAX_DATI];
		int[] full_codes = new int[owner.MAX_DATI];
		boolean[] full_flags = new boolean[owner.MAX_DATI];
		long[] full_alarm = new long[owner.MAX_DATI];
		
		while(true){
			if (owner.stopCalc || dispOrd >= owner.devClasses[grupo].dispNr) 
			{
				owner.loading = false;
				// This scan compares the text of each status label with its final percent sign
				// removed, so labels lacking a numeric prefix are ignored through the catch.
				int highest = 0, lowest = 0, i=1;
				// Index 0 seeds both highest and lowest, so the scan starts at 1 and a label that
				// fails to parse is skipped by the catch.
				for (i=1;i<owner.devClasses[grupo].dispNr;i++)
				{
					try{
						if (!owner.cpans[i].skipThis)
						{
		   					float f=Float.parseFloat(owner.labels_status[i].getText().substring(0,owner.labels_status[i].getText().length()-1));
				   			if (f>Float.parseFloat(owner.labels_status[highest].getText().substring(0,owner.labels_status[highest].getText().length()-1)) )
				    			{
				     				highest=i;
				    			}

			  				if (f<Float.parseFloat(owner.labels_status[lowest].getText().substring(0,owner.labels_status[lowest].getText().length()-1)) )
				    			{
				     				lowest=i;
				    			}
						}
				   	}catch(Exception e){}
				}
				// The winner is coloured only if its label parses; a label such as "===     "
				// fails once its last character is dropped and keeps its colour.
				try{
					Float.parseFloat(owner.labels_status[highest].getText().substring(0,owner.labels_status[highest].getText().length()-1));
					owner.labels_status[highest].setForeground(Color.red);
				}catch(Exception e){}
				try{
					Float.parseFloat(owner.labels_status[lowest].getText().substring(0,owner.labels_status[lowest].getText().length()-1));
					owner.labels_status[lowest].setForeground(owner.cool_green);
				}catch(Exception e){}

				// Reached only once the run is over, so the snapshot controls, cursors and
				// stopblink_alm reset happen a single time.
				owner.shot.setEnabled(true);owner.textshot.setEnabled(true);
				owner.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				owner.mainDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				owner.waitlabel.setText("");
				owner.stopblink_alm=false;
				return;
			}

			Rectangle r;

			// Centres the 250-pixel-wide wait label horizontally in the current panel at full
			// panel height.
			r=owner.cpans[dispOrd].getBounds();
			owner.waitlabel.setBounds(r.width/2-125,0,250,r.height);
			owner.waitlabel.setText("Downloading Data...");
			owner.cpans[dispOrd].add(owner.waitlabel);

			try
			{
				// Setpoint and probe indexes are looked up per device through the class's current
				// sp_sel and pb_sel choices and sent as SP and PB.
				int spi=owner.devData[owner.devClasses[grupo].dispositivi[dispOrd]].sp_idx[owner.devClasses[grupo].sp_sel];
				int pbi=owner.devData[owner.devClasses[grupo].dispositivi[dispOrd]].labels_idx[owner.devClasses[grupo].pb_sel];
				// skipThis panels are downloaded with SP and PB set to -1; all others are sent
				// with their real indexes.
				if (owner.cpans[dispOrd].skipThis) { spi=-1;pbi=-1; }
				int n=0;
				
				// GregorianCalendar months are zero-based, hence the minus 1; a non-numeric day,
				// month, hour or minute throws here and the outer catch skips this device.
				if (dbase==7){
					GregorianCalendar gc_from=new GregorianCalendar();
					GregorianCalendar gc_to=new GregorianCalendar();
					gc_from.set(Integer.parseInt(owner.from_c.getText())+2000,Integer.parseInt(owner.from_b.getText())-1,Integer.parseInt(owner.from_a.getText()),Integer.parseInt(owner.from_d.getText()),Integer.parseInt(owner.from_e.getText()),0);
					gc_to.set(Integer.parseInt(owner.to_c.getText())+2000,Integer.parseInt(owner.to_b.getText())-1,Integer.parseInt(owner.to_a.getText()),Integer.parseInt(owner.to_d.getText()),Integer.parseInt(owner.to_e.getText()),0);
					System.err.println("xjstat "+dbase+"1 2 "+owner.devData[owner.devClasses[grupo].dispositivi[dispOrd]].realuid+" "+(gc_from.getTimeInMillis()/1000)+" "+(gc_to.getTimeInMillis()/1000)+" "+campionamento+" "+pbi+"/"+spi+" - "+owner.devData[owner.devClasses[grupo].dispositivi[dispOrd]].alarms+" 35/0 - 50000 1");
				}
				// loading stays true through every later device and is cleared only when the run
				// ends, stops or a device fails.
				owner.loading=true;
				URLConnection hurl = new URL("http://"+owner.getCodeBase().getHost()+"/cgi-bin/stat-lite?DB="+dbase+"&UID="+owner.devData[owner.devClasses[grupo].dispositivi[dispOrd]].realuid+"&SP="+spi+"&PB="+pbi+"&ALMS="+owner.devData[owner.devClasses[grupo].dispositivi[dispOrd]].alarms+stringa_gs).openConnection();
				BufferedReader br=new BufferedReader(new InputStreamReader(hurl.getInputStream()));
				// The previous bit string starts as fifty zeros, so every set bit of the first row
				// counts as a newly raised alarm.
				String s,lastBits="00000000000000000000000000000000000000000000000000";
				float f=0;
				int leds=1;
				// Time of the last toggle of the wait label; checking for more than 850 ms makes
				// the label blink while rows arrive.
				long tempo=new Date().getTime();

				int tot2=0, tot3=0;

				// Each row holds time, alarm, value, setpoint and bits, with value and setpoint
				// absent for skipThis panels; a failed field is logged and leaves the slot with
				// whatever an earlier row or device put there.
				while((s=br.readLine())!=null) 
				{
					int num=0;
					StringTokenizer st=new StringTokenizer(s,"/");
	 				Date dt2=new Date();

					if (dt2.getTime()-tempo >850)
					{
						tempo=dt2.getTime();
						if(leds!=0) owner.waitlabel.setText("");
						else owner.waitlabel.setText("Downloading Data...");						
						leds=leds==0? 1:0;
					}
					try{
						full_times[n]=Long.parseLong(st.nextToken());
					}catch(Exception exc){System.err.println(exc);}
					try{full_alarm[n]=Long.parseLong(st.nextToken());}catch(Exception exc){System.err.println(exc);}

					if (!owner.cpans[dispOrd].skipThis) {
						try{full_vals[n]=Float.parseFloat(st.nextToken());}catch(Exception exc){System.err.println(exc);}
						// Keeps the setpoint of the last parsed row, which is later shown in
						// sp_status and used in the cooling test.
						try{f=Float.parseFloat(st.nextToken());}catch(Exception exc){System.err.println(exc);}
					}

					// last two digits are the state code, the rest is the alarm bit string
					String bits="";
					try{
						bits=st.nextToken();
						// For a token "01011" the state code is 11 and the bits are "010", so
						// full_flags is true.
						full_codes[n]=Integer.parseInt(bits.substring(bits.length()-2));
						bits=bits.substring(0,bits.length()-2);
						if (bits.indexOf('1')!=-1) full_flags[n]=true; else full_flags[n]=false;
					}catch(Exception exc){System.err.println(exc);}

		 			//ALARM LIST ----------------------------------------------------
		 			if(!bits.equals(lastBits))
		 			{
		  					for(int bit=0;bit<bits.length();bit++)
		  					{
		    						if(bits.charAt(bit)=='1')
		    						{
		      						num++;
		      						try{
		      							if(bits.charAt(bit)!=lastBits.charAt(bit))
		      							{
		        								owner.alarms_list[dispOrd].add(owner.createMyDate(1000*full_times[n])+"|"+owner.devData[owner.devClasses[grupo].dispositivi[dispOrd]].alarms_labels[bit]);
		      							}
		      						}catch(Exception allarme){}
							}
		    					if(bits.charAt(bit)=='0')
		    					{
		      						try{
		      							if(bits.charAt(bit)!=lastBits.charAt(bit))
		      							{
		           						for(int kk=owner.alarms_list[dispOrd].getItemCount()-1;kk>=0;kk--)
				  						{
              								if(owner.alarms_list[dispOrd].getItem(kk).endsWith(owner.devData[owner.devClasses[grupo].dispositivi[dispOrd]].alarms_labels[bit]))
              								{
              									String temp=owner.alarms_list[dispOrd].getItem(kk)+"|"+owner.createMyDate(1000*full_times[n]);
                    							owner.alarms_list[dispOrd].remove(kk);
                    							owner.alarms_list[dispOrd].insert(temp,kk);
	        								kk=0;
                   						}
            						}
		        		  			}
		      						}catch(Exception allarmee){}
		    					}
						}
		    				// tot3 counts rises in the number of set bits between changed rows,
		    				// with tot2 holding the previous count; counts 0, 2, 1, 3 give tot3 =
		    				// 2.
		    				if(num>tot2) tot3++;tot2=num;
		   			}
		   			lastBits=bits;
		   			//------------------------------------------------------------------
					n++;
					// A stop during a download closes the stream and returns without filling this
					// device's labels or the final highest/lowest marking.
					if(owner.stopCalc)
					{
						owner.loading = false;
						owner.mainDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
						owner.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
						owner.waitlabel.setText("");
						br.close();
						return;
					}
				}
				br.close();

				// Any rise makes the device name red and registers the owner as its mouse
				// listener.
				if (tot3>0)
				{
					owner.label_nome[dispOrd].setBackground(Color.RED);
					owner.label_nome[dispOrd].addMouseListener(owner);
				}
				owner.waitlabel.setText("Processing Data...");
				// Index 0 is skipped because the loops that follow read full_times[k-1]; with fewer
				// than three rows there is no data to show.
				int first = 1;
				int last = n - 1;
				// n > 2 guarantees that pt = 2 is a valid row, since first is 1 and last is n - 1.
				if (!owner.cpans[dispOrd].skipThis && n > 2) {
					int pt;
					float uv_sum = 0;
					float val_sum = 0;
					long delta_0 = 0, delta_1 = 0;

					// Seconds per screen pixel over the whole span, used to widen the window:
					// 86400 s on a 1920-pixel screen gives 45, so a 40-second window becomes 45.
					int pc = (int)((full_times[last]-full_times[first])/owner.screenSize.width);
	 				if (pc > finestra) finestra = pc;

					long[] times=new long[owner.MAX_DATI_DISPLAY];
					float[] vals=new float[owner.MAX_DATI_DISPLAY];
					boolean[] stato_1=new boolean[owner.MAX_DATI_DISPLAY];
					boolean[] stato_2=new boolean[owner.MAX_DATI_DISPLAY];
					boolean[] stato_3=new boolean[owner.MAX_DATI_DISPLAY];
					int ii=0;

					// time-weighted average of the samples over windows of at least finestra seconds
					int pi = first;
					pt = pi+1;
					// Each sample value is weighted by the time since the previous sample, so the
					// window's sum divided by its span gives a time-weighted mean.
					uv_sum = full_vals[pt]*(full_times[pt]-full_times[pi]);
					boolean prev=true;
					boolean forse_1=false,forse_2=false,forse_3=false;
					// When the window reaches finestra seconds, a point is emitted at its midpoint
					// with the weighted mean and with whether any row in it had code at least 10
					// (stato_1), code 1 or 11 (stato_2) or an alarm bit (stato_3). For rows at 0,
					// 30 and 60 s with finestra 40, the span is 30 at pt = 30, and at pt = 60 a
					// point at 30 s is emitted.
					while (pt<last)
					{
			  			if (full_codes[pt]>=10) forse_1 = true;
			  			if (full_codes[pt]==11 || full_codes[pt]==1) forse_2 = true;
			  			if (full_flags[pt]) forse_3 = true;

						if((full_times[pt]-full_times[pi])>=finestra)
						{
	                        times[ii]=full_times[pi]+(full_times[pt]-full_times[pi])/2;
					    	vals[ii]=uv_sum/(full_times[pt]-full_times[pi]);
			    			stato_1[ii] = forse_1;
			    			stato_2[ii] = forse_2;
			    			stato_3[ii] = forse_3;
	                        ii++;

			    			pi=pt;
							pt++;
			    			forse_1=false;forse_2=false;
			    			forse_3 = false;

			    			uv_sum=full_vals[pt] * (full_times[pt] - full_times[pi]);
			    			prev=false;
						}
						else
						{
							uv_sum+=full_vals[pt+1] * (full_times[pt+1] - full_times[pt]);
							pt++;
							prev=true;
						}
					}
	                // prev is true when the last step only widened the window, so the partial tail
	                // window is still emitted; if the loop ends right after an emit, the tail is
	                // dropped.
	                if(prev)
	                {
					  	times[ii]=full_times[pi]+(full_times[pt]-full_times[pi])/2;
					  	vals[ii]=uv_sum/(full_times[pt]-full_times[pi]);
			    			stato_1[ii]=forse_1;
			    			stato_2[ii]=forse_2;
			    			stato_3[ii]=forse_3;

					  	ii++;
					}

					float max_val=full_vals[first];
					float min_val=full_vals[first];
					float auto_max_val=full_vals[first];
					long printed_max_time=full_times[first];
					long auto_max_time=full_times[first];
					long min_time=full_times[first];
					long lastDefrostTime=0;
					// From here ii is the index of the last point written rather than the count,
					// and it is passed to setValues as such.
					ii--;
					boolean cooling=false;
					// statistics over the samples without alarms; the printed maximum skips the interval after a defrost
					for(int k=first;k<=last;k++)
					{
	                	if (full_alarm[k]==0)
	                	{
	                		// delta_1 is the time spent in code 1 and delta_0 the time spent in
	                		// codes below 10; each row is weighted by the gap since the previous
	                		// row, which is why k starts at 1.
	                		if (full_codes[k]==1) delta_1+=full_times[k]-full_times[k-1];
			    			if (full_codes[k]<10) 
			    			{
			    				delta_0+=full_times[k]-full_times[k-1];
							  	val_sum+=full_vals[k]*(full_times[k]-full_times[k-1]);
			    			}
			    
	                		// cooling is set by a row with code at least 10 and cleared once a
	                		// normal row comes within automaticDef of the setpoint f.
	                		if (cooling && Math.abs(full_vals[k]-f)<owner.automaticDef && full_codes[k]<10) cooling=false;	 	
	                		if (full_codes[k]<10 && full_vals[k]>auto_max_val)
	                		{
	                			auto_max_val=full_vals[k];
	                			auto_max_time=full_times[k];
	                		}
	                		// With postDefrostInt 15, rows within 900 s after the last
	                		// code-10-or-above row cannot set the printed maximum; lastDefrostTime
	                		// starts at 0, so nothing is excluded before the first such row.
	                		if (full_codes[k]<10 && full_vals[k]>max_val && full_times[k]-lastDefrostTime > owner.devClasses[grupo].postDefrostInt*60)
	                		{
	                			max_val=full_vals[k];
	                			printed_max_time=full_times[k];
	                		}
	                		if (full_codes[k]>=10) 
	                		{
	    						lastDefrostTime=full_times[k];
	                			cooling=true;
	                		}
						  	if(full_vals[k]<min_val)
	                		{
	                			min_val=full_vals[k];
							  	min_time=full_times[k];
						  	}                       
	                	}
					}
            	
					// Percentage with one decimal, truncated: delta_1 900 and delta_0 3600 give
					// 25.0. If delta_0 is 0 the ratio is NaN, the int cast gives 0, and "===     "
					// is shown.
					float ws = (int)(1000*(delta_1/(float)delta_0))/10f;
					if(ws!=0) owner.labels_status[dispOrd].setText(ws+"%");
					else owner.labels_status[dispOrd].setText("===     ");
					// (int)(10*x)/10f truncates toward zero to one decimal, so 4.37 becomes 4.3
					// and -4.37 becomes -4.3.
					owner.an_status[dispOrd].setText(String.valueOf((int)(10*(val_sum/(float)delta_0))/10f));
					owner.an_status_max[dispOrd].setText(String.valueOf((int)(10*max_val)/10f));
					owner.an_status_max[dispOrd].addMouseListener(owner);owner.an_status_max_time[dispOrd]=printed_max_time;
					owner.an_status_min_time[dispOrd]=min_time;
	        		owner.an_status_max_user_time[dispOrd]=auto_max_time;
					owner.an_status_max_user[dispOrd].setText(String.valueOf((int)(10*auto_max_val)/10f));
					owner.an_status_max_user[dispOrd].addMouseListener(owner);
					owner.an_status_min[dispOrd].setText(String.valueOf((int)(10*min_val)/10f));
					owner.an_status_min[dispOrd].addMouseListener(owner);
					owner.sp_status[dispOrd].setText(String.valueOf(f));
					owner.alarm_status[dispOrd].setText(String.valueOf(tot3));
	        		// Appends one tab-separated line per device, in the same column order as the
	        		// status labels.
	        		owner.textshotData+=owner.label_nome[dispOrd].getText()+"\t"+owner.sp_status[dispOrd].getText()+"\t"+owner.an_status[dispOrd].getText()+"\t"+owner.an_status_min[dispOrd].getText()+"\t"+owner.an_status_max[dispOrd].getText()+"\t"+owner.an_status_max_user[dispOrd].getText()+"\t"+owner.labels_status[dispOrd].getText()+owner.line_separator;

					owner.cpans[dispOrd].removeAll();
					// The chart is filled only when the class range differs from the marker
					// values; otherwise the panel is left emptied by removeAll.
					if (owner.devClasses[grupo].min_val!=owner.MIN_RANGE_MARKER || owner.devClasses[grupo].max_val!=owner.MAX_RANGE_MARKER)
					{
		    				owner.cpans[dispOrd].full_times = times;
		    				owner.cpans[dispOrd].full_vals = vals;

		    				owner.cpans[dispOrd].full_stato_1 = stato_1;
		    				owner.cpans[dispOrd].full_stato_2 = stato_2;
		    				owner.cpans[dispOrd].full_stato_3 = stato_3;
		    				owner.cpans[dispOrd].setValues(times, vals, 0, ii, owner.devClasses[grupo].min_val, owner.devClasses[grupo].max_val);

						owner.cpans[dispOrd].update(owner.cpans[dispOrd].getGraphics());
					}
				}
				else 
				{
					// The current wait label stays in this panel showing "- No Data -", and a
					// fresh label replaces owner.waitlabel for the next devices.
					owner.waitlabel.setText("- No Data -");
					owner.cpans[dispOrd].add(owner.waitlabel);
					owner.waitlabel = new Label("",Label.CENTER);
						owner.waitlabel.setFont(owner.appFontSmall);
				}
				// The period shown is taken from the first device only, if it has rows past index 0.
				if (dispOrd==0 && n > 1) 
				{
					owner.timeLabel.setText("Period:   "+owner.createMyDate(1000*full_times[first])+" - "+owner.createMyDate(1000*full_times[last]));
					owner.textshotHeader+="Period: \t\t"+owner.createMyDate(1000*full_times[first])+" - "+owner.createMyDate(1000*full_times[last])+owner.line_separator;
				}
			}catch(Exception e2){System.err.println("Exception in connecting cgi");owner.loading=false;}
			dispOrd++;
		}
	}
}
