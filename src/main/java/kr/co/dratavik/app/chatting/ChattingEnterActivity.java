/*
 * Shows the chatting-enter screen: after the base setup it runs the shared empty-activity hook,
 * inflates its layout and calls setupViews, which currently does nothing.
 */
package kr.co.dratavik.app.chatting;

import android.content.Context;
import android.os.Bundle;

import base.BaseActivity;

import app.utils.CommonUtils;

import kr.co.dratavik.app.R;

public class ChattingEnterActivity extends BaseActivity
{
    //#1. 필요한 멤버변수 선언

    private final Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Runs before setContentView, so the hook sees the activity before any layout is set.
        CommonUtils.emptyActivityHook(this);
        
        setContentView(R.layout.activity_chatting_enter);
        
        this.setupViews();
    }

    // #4. 초기화 관련 메소드
    private void setupViews()
    {
    }
    
}
