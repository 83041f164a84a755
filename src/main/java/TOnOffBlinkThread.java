/**
 * Runs until the owner's stopblink flag is set, waking about once a second. While the owner is not
 * loading, it flips the owner's fase flag and redraws every non-null panel and the main dialog.
 * While the legend frame is visible, it swaps the lb1 and lb2 backgrounds between a fixed dark
 * colour and cols[1] and cols[2].
 */
class TOnOffBlinkThread extends Thread {
    private final TOnOff owner;

    TOnOffBlinkThread(TOnOff owner) { this.owner = owner; }

    public void run() {
        boolean ison = true;
        // The flag is checked only once per pass, so a stop request can take up to a second to end
        // the loop.
        while (!owner.stopblink) {
            try {
                sleep(1000);
            } catch (Exception e) {
            }
            ison = !ison;

            if (!owner.loading) {
                owner.fase = !owner.fase;
                for (int i = 0; i < TOnOff.MAX_DISPOSITIVOS; i++) {
                    if (owner.cpans[i] != null) {
                        try {
                            owner.cpans[i].update(owner.cpans[i].getGraphics());
                        } catch (Exception e) {
                        }
                    }
                }
                owner.mainJDialog.repaint();
            }

            if (owner.legendaJFrame.isVisible()) {
                if (ison) {
                    owner.lb1.setBackground(owner.blu_scuro_bg);
                    owner.lb2.setBackground(owner.blu_scuro_bg);
                } else {
                    owner.lb1.setBackground(owner.cols[1]);
                    owner.lb2.setBackground(owner.cols[2]);
                }
            }
        }
    }
}
