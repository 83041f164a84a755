/**
 * Once a second until owner.stopblink is set, flips owner.fase and redraws every non-null cpans
 * panel and mainDialog while no download is loading. While the legend frame is visible, it swaps
 * lb1 and lb2 between blu_scuro_bg and cols[1]/cols[2].
 */
class BlinkThread extends Thread 
{
	private final TOnOff owner;
	
	BlinkThread(TOnOff to)
	{
		this.owner = to;
	}
	
	public void run()
	{
		int leds=1;

		while(!owner.stopblink)
		{
			try{sleep(1000);}catch(Exception ee2){}
			leds=leds==0? 1:0;
			if(!owner.loading)
			{
				owner.fase=!owner.fase;
				for(int i=0;i<TOnOff.MAX_DISPOSITIVOS;i++)
				{
					if(owner.cpans[i]!=null) 
					{
						try{ owner.cpans[i].update(owner.cpans[i].getGraphics());}
						catch(Exception eee2){}
					}
				}
				owner.mainDialog.repaint();
			}
			if(owner.legendaFrame.isVisible()) 
			{
				if(leds!=0)
				{
					owner.lb1.setBackground(owner.blu_scuro_bg);
					owner.lb2.setBackground(owner.blu_scuro_bg);
				}
				else
				{
					owner.lb1.setBackground(owner.cols[1]);
					owner.lb2.setBackground(owner.cols[2]);
				}
			}
		}
	}
}
