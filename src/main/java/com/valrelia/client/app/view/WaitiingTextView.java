/*
 * Shows a waiting message followed by zero to three dots, adding one dot each second and then
 * starting over, driven by messages the view posts to its own Handler. setWaitStr sets the text,
 * startWaiting starts the cycle, and stopWating or detaching from the window ends it.
 */
package com.valrelia.client.app.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.valrelia.client.app.utils.LogUtil;

public class WaitiingTextView extends TextView {
    private String mWatingString="";
    private int MSG_WATING=1;
    private int numbersOfPoint=0;
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==MSG_WATING){
                String str=mWatingString;
                // An empty wait string ends the loop, because no next message is posted.
                if(!TextUtils.isEmpty(str)){
                    StringBuilder sBuilder=new StringBuilder();
                    sBuilder.append(str);

                    for(int i=0;i<numbersOfPoint;i++){
                        sBuilder.append(".");
                    }
                    WaitiingTextView.this.setText(sBuilder);
                    LogUtil.d("WAITII", "numbersOfPoint  "+numbersOfPoint+"  sBuilder "+sBuilder);
                    numbersOfPoint++;
                    // The dot count runs 0, 1, 2, 3 and then wraps to 0, so a four-second cycle
                    // shows the text with no dots, then one, two and three dots.
                    if(numbersOfPoint>=4){
                        numbersOfPoint=0;
                    }
                    this.sendEmptyMessageDelayed(MSG_WATING, 1000);

                }
            }

        }
    };
    public WaitiingTextView(Context context) {
        super(context, null);
    }

    public WaitiingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public void stopWating(){
        handler.removeMessages(MSG_WATING);
    }
    public void startWaiting(){
        // Pending ticks are removed first, so repeated calls never run two one-second chains at
        // once.
        handler.removeMessages(MSG_WATING);
        handler.sendEmptyMessageDelayed(MSG_WATING,0);
    }
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopWating();
    }
    public void setWaitStr(String str){
        mWatingString=str;
    }

}
