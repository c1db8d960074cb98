package com.syvatec.lagusedihbanget;

import android.widget.Toast;

final class Audio281423$19 implements Runnable {
    final Audio281423 this$0;
    
    Audio281423$19(final Audio281423 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
