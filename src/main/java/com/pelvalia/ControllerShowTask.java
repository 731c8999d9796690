package com.pelvalia;

/**
 * Task to show the media controller
 *
 */
class ControllerShowTask implements Runnable {

    final VideoActivity videoActivity;

    ControllerShowTask(VideoActivity videoActivity) {
        this.videoActivity = videoActivity;
    }

    @Override
    public void run() {
        if (this.videoActivity.isFinishing()) return; // Activity was finished already
        // The controller stays visible for 3000 ms and then hides itself.
        this.videoActivity.mediaController.show(3000);
    }
}
