/*
 * Blinks a device's alarm label between red and blu_dixell every 700 ms while its alarmState is 1;
 * the thread ends after the first sleep that finds the state changed.
 */
import java.awt.Color;

class AlarmBlinkThread extends Thread
{
private final RT.Dispositivo dispositivo;

    AlarmBlinkThread(RT.Dispositivo dispositivo)
    {
        this.dispositivo = dispositivo;
    }

    public void run()
    {

    try
     {

      boolean oldz=false;
      while(dispositivo.alarmState == 1)
       {
        sleep(700);
        // Rechecked after sleeping so the label is not recoloured once alarmState has left 1
        // during the pause.
        if(dispositivo.alarmState == 1)
         {
          if(oldz)  dispositivo.alarm_label.setBackground(dispositivo.rt.blu_dixell);
          else dispositivo.alarm_label.setBackground(Color.red);
          if(oldz)oldz=false;
          else oldz = true;
         }
       }
      }
     catch(Exception e){}
    }

}
