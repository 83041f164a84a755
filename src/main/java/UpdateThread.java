/**
 * Calls rt.updateData() every tout ms (1000 unless TIMEOUT overrides it) while rt.running, which
 * it sets true itself at start, stays true. An exception within tout ms of the last completed
 * sleep sets ok to false, which skips updateData. Only a later exception arriving at least tout ms
 * after a sleep sets ok back to true.
 */
class UpdateThread extends Thread
{
private final RT rt;

    UpdateThread(RT rt)
    {
        this.rt = rt;
    }

    public void run()
    {
     boolean ok = true;
     int tout = 1000;
     long lltime=System.currentTimeMillis();
     rt.running = true;
     if(rt.getParameter("TIMEOUT") != null)
      {
       // TIMEOUT applies only when a number strictly between 1000 and 180000 ms; otherwise the
       // period stays 1000.
       try
        {
         int parsedtout = Integer.parseInt(rt.getParameter("TIMEOUT"));
         if(parsedtout > 1000 && parsedtout < 180000)
        tout = parsedtout;
        }
       catch(NumberFormatException e){}
      }

     while(rt.running)
      {
       try
        {
         if(ok) rt.updateData();
         sleep(tout);
         lltime = System.currentTimeMillis();
        }
       catch(Exception e)
        {
         if(System.currentTimeMillis() < lltime + tout) ok = false;
         else ok = true;
        }
      }
    }

}
