/*
 * Builds and shows styled modal dialogs, plus a short toast, from inflated layouts, and reports
 * the user's choice back to the caller. Most choices arrive as an integer code sent to a caller's
 * Handler; one variant finishes an Activity instead. All dialog methods share the single dialog
 * field. Most start with hideAll to close the previous dialog, then create a fresh Dialog with the
 * same style, set the inflated view, show it and attach listeners that dismiss it. Message text
 * containing a font tag is parsed as HTML, and a task posted to the message view realigns it after
 * layout based on its line count. Each method has its own codes, so a handler must read them for
 * the method it was passed to.
 */
package ai.spirits.bamboo.android.utils;

import ai.spirits.bamboo.android.R;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class MessageUtils {
    /**
     * The one dialog this helper manages, replaced on every show call. The click listeners read
     * this field when clicked, not when attached, so they dismiss whichever dialog is stored at
     * that moment.
     */
    Dialog dialog = null;
    public MessageUtils (Context context) {
        // Creates an unshown dialog so the field is never null. This lets the three-argument
        // showMessage call isShowing without a null check.
        dialog = new Dialog(context, R.style.AlertDialogStyle);
    }

    /**
     * Closes the current dialog, then stores a new unshown dialog bound to the given context.
     * Dismissing a Dialog that was never shown does nothing, so the second dismiss has no effect
     * beyond leaving a non-null field.
     */
    public void hideAll(Context context) {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = new Dialog(context,R.style.AlertDialogStyle);
        dialog.dismiss();
    }

    /**
     * Shows a plain toast for the short duration; it does not touch the dialog field.
     */
    public void showToast(Context context, String message){
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a one-button dialog with a close icon. The handler receives -1 when the close icon is
     * tapped and 0 when the button is tapped; a null handler just means the dialog closes
     * silently.
     */
    public void showMessage(Context context,String msg, String buttonText, final Handler mHandler) {
        hideAll(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_alert_dialog, null);
        final TextView tv_message = (TextView) view.findViewById(com.hb.dialog.R.id.message);
        TextView btn = (TextView) view.findViewById(R.id.button);
        ImageView ivClose = (ImageView) view.findViewById(R.id.ivClose);

        // A null label becomes an empty string, so the button shows no text rather than failing.
        buttonText = buttonText == null ? "" : buttonText;
        btn.setText(buttonText);
        // A null message leaves the layout's own text. Only text containing a font tag goes
        // through Html.fromHtml; other text is set as is, so tags of other kinds show literally.
        if(msg!=null){
            if(msg.contains("<font")) {
                tv_message.setText(Html.fromHtml(msg));
            } else {
                tv_message.setText(msg);
            }
        }
        // Posted so it runs after the view is laid out, when getLineCount reflects the wrapped
        // text; before layout the count can be 0. For example, a message that wraps to 3 lines is
        // aligned to the start, while one of 1 or 2 lines is centered.
        tv_message.post(new Runnable() {
            @Override
            public void run() {
                if(tv_message.getLineCount()>2){
                    tv_message.setGravity(Gravity.START);
                }else{
                    tv_message.setGravity(Gravity.CENTER);
                }
            }
        });
        dialog  = new Dialog(context,R.style.AlertDialogStyle);
        dialog.setContentView(view);
        // Taps outside do not close it, but the back key can still cancel it, and then no code is
        // sent to the handler.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        ivClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Dismiss comes before the message, so the handler already sees the dialog closed
                // when it runs.
                dialog.dismiss();
                if(mHandler != null) {
                    mHandler.sendEmptyMessage(-1);
                }
            }
        });

        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                if(mHandler != null) {
                    mHandler.sendEmptyMessage(0);
                }
            }
        });
    }

    /**
     * Titled variant with a single button and no close icon, so the only code the handler can
     * receive is 0.
     */
    public void showMessage(Context context, String title, String msg, String buttonText, final Handler mHandler) {
        hideAll(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        // This layout carries a title view; the message and button ids match the untitled layout.
        View view = inflater.inflate(R.layout.view_alert_dialog_with_title, null);
        final TextView tv_message = (TextView) view.findViewById(com.hb.dialog.R.id.message);
        TextView btn = (TextView) view.findViewById(R.id.button);
        TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);

        tvTitle.setText(title);
        buttonText = buttonText == null ? "" : buttonText;
        btn.setText(buttonText);
        if(msg!=null){
            if(msg.contains("<font")) {
                tv_message.setText(Html.fromHtml(msg));
            } else {
                tv_message.setText(msg);
            }
        }
        tv_message.post(new Runnable() {
            @Override
            public void run() {
                if(tv_message.getLineCount()>2){
                    tv_message.setGravity(Gravity.START);
                }else{
                    tv_message.setGravity(Gravity.CENTER);
                }
            }
        });
        dialog  = new Dialog(context,R.style.AlertDialogStyle);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                if(mHandler != null ){
                    mHandler.sendEmptyMessage(0);
                }
            }
        });
    }

    /**
     * Callback-free variant. Unlike its siblings it does not call hideAll; it dismisses the old
     * dialog only if it is showing. It relies on the constructor having made the field non-null.
     */
    public void showMessage(Context context,String msg, String buttonText) {
        if(dialog.isShowing()) {
            dialog.dismiss();
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_alert_dialog, null);
        final TextView tv_message = (TextView) view.findViewById(com.hb.dialog.R.id.message);
        TextView btn = (TextView) view.findViewById(R.id.button);
        ImageView ivClose = (ImageView) view.findViewById(R.id.ivClose);

        buttonText = buttonText == null ? "" : buttonText;
        btn.setText(buttonText);
        if(msg!=null){
            if(msg.contains("<font")) {
                tv_message.setText(Html.fromHtml(msg));
            } else {
                tv_message.setText(msg);
            }
        }
        tv_message.post(new Runnable() {
            @Override
            public void run() {
                if(tv_message.getLineCount()>2){
                    tv_message.setGravity(Gravity.START);
                }else{
                    tv_message.setGravity(Gravity.CENTER);
                }
            }
        });
        dialog  = new Dialog(context,R.style.AlertDialogStyle);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        ivClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Both the close icon and the button only dismiss; nothing is reported back.
                dialog.dismiss();
            }
        });

        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Simplest variant: a fixed button label of "确定" and no callback, with the close icon and the
     * button both just dismissing.
     */
    public void showMessage(Context context,String msg) {
        hideAll(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_alert_dialog, null);
        final TextView tvMessage = (TextView) view.findViewById(com.hb.dialog.R.id.message);
        TextView btn = (TextView) view.findViewById(R.id.button);
        ImageView ivClose = (ImageView) view.findViewById(R.id.ivClose);

        btn.setText("确定");
        if(msg!=null){
            if(msg.contains("<font")) {
                tvMessage.setText(Html.fromHtml(msg));
            } else {
                tvMessage.setText(msg);
            }
        }
        tvMessage.post(new Runnable() {
            @Override
            public void run() {
                if(tvMessage.getLineCount()>2){
                    tvMessage.setGravity(Gravity.START);
                }else{
                    tvMessage.setGravity(Gravity.CENTER);
                }
            }
        });
        dialog  = new Dialog(context,R.style.AlertDialogStyle);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        ivClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });

        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Variant whose button dismisses the dialog and finishes the given activity, while the close
     * icon only dismisses. A null label falls back to "确定" instead of an empty string.
     */
    public void showMessage(Context context,String msg, String buttonText, final Activity activity) {
        hideAll(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_alert_dialog, null);
        final TextView tv_message = (TextView) view.findViewById(com.hb.dialog.R.id.message);
        TextView btn = (TextView) view.findViewById(R.id.button);
        ImageView ivClose = (ImageView) view.findViewById(R.id.ivClose);

        buttonText = buttonText == null ? "确定" : buttonText;
        btn.setText(buttonText);
        if(msg!=null){
            if(msg.contains("<font")) {
                tv_message.setText(Html.fromHtml(msg));
            } else {
                tv_message.setText(msg);
            }
        }
        tv_message.post(new Runnable() {
            @Override
            public void run() {
                if(tv_message.getLineCount()>2){
                    tv_message.setGravity(Gravity.START);
                }else{
                    tv_message.setGravity(Gravity.CENTER);
                }
            }
        });
        // Unlike its siblings, setCanceledOnTouchOutside is not called here, so outside taps
        // follow the dialog's default or style.
        dialog  = new Dialog(context,R.style.AlertDialogStyle);
        dialog.setContentView(view);

        dialog.show();

        ivClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });

        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                // Finishing happens after dismiss, so the dialog is not left attached to a window
                // that is going away.
                activity.finish();
            }
        });
    }

    /**
     * Two-button confirm dialog with a close icon. The handler receives -1 for the close icon, 0
     * for cancel and 1 for confirm. mHandler must be non-null, because every listener calls it
     * without a check.
     */
    public void showMessageWithCancel(Context context,String msg, String confirmText, String cancelText, final Handler mHandler) {
        hideAll(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_alert_dialog_with_cancel, null);
        final TextView tvMessage = (TextView) view.findViewById(com.hb.dialog.R.id.message);
        TextView cancel = (TextView) view.findViewById(R.id.tv_cancel);
        TextView confirm = (TextView) view.findViewById(R.id.tv_confirm);
        ImageView ivClose = (ImageView) view.findViewById(R.id.ivClose);
        // The text is set raw first and then reset below, so only the later setText decides what
        // is shown.
        tvMessage.setText(msg);
        if(msg!=null){
            if(msg.contains("<font")) {
                tvMessage.setText(Html.fromHtml(msg));
            } else {
                tvMessage.setText(msg);
            }
        }
        tvMessage.post(new Runnable() {
            @Override
            public void run() {
                if(tvMessage.getLineCount()>2){
                    tvMessage.setGravity(Gravity.START);
                }else{
                    tvMessage.setGravity(Gravity.CENTER);
                }
            }
        });
        // Null labels become empty strings, as in showMessage.
        confirmText = confirmText == null ? "" : confirmText;
        confirm.setText(confirmText);
        cancelText = cancelText == null ? "" : cancelText;
        cancel.setText(cancelText);
        dialog  = new Dialog(context,R.style.AlertDialogStyle);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        ivClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                mHandler.sendEmptyMessage(-1);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                mHandler.sendEmptyMessage(0);
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                mHandler.sendEmptyMessage(1);
            }
        });
    }

    /**
     * Bottom-anchored share sheet with three targets, sending 1 for ivWechat, 2 for ivPyq and 3
     * for ivWB. Tapping ivRoot closes it without a code.
     */
    public void ShowShareView(Context context, Activity activity, final Handler mHandler){
        hideAll(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_alert_share_view, null);
        ImageView ivRoot = (ImageView) view.findViewById(R.id.ivRoot);
        ImageView ivWeibo = (ImageView) view.findViewById(R.id.ivWB);
        ImageView ivPYQ = (ImageView) view.findViewById(R.id.ivPyq);
        ImageView ivWeChat = (ImageView) view.findViewById(R.id.ivWechat);

        dialog  = new Dialog(context,R.style.AlertDialogStyle);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        // Moves the dialog window to the bottom edge of the screen instead of the centered
        // default.
        dialog.getWindow().setGravity(Gravity.BOTTOM);

        ivWeChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null handler these icons do nothing at all, not even dismiss; only ivRoot
                // or the back key closes the sheet.
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(1);
                    dialog.dismiss();
                }
            }
        });

        ivPYQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(2);
                    dialog.dismiss();
                }
            }
        });

        ivWeibo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(3);
                    dialog.dismiss();
                }
            }
        });

        ivRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Shown only while the activity is not finishing, since showing over a finishing activity
        // can fail. The dialog was just created, so isShowing is false here. Any exception from
        // show is caught and printed, so the sheet may silently not appear.
        if(!activity.isFinishing() && !dialog.isShowing()){
            try {
                dialog.show();
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    /**
     * Three-way choice about starting a task. The handler receives 0 for start now, 1 for start
     * after five minutes and 2 for cancel. taskName must be non-null, because its length is read
     * below.
     */
    public void showTaskDelayMessage(Context context, String taskName, final Handler mHandler){
        hideAll(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_alert_taskdelay_dialog, null);
        TextView tvMessage1 = (TextView) view.findViewById(R.id.message1);
        TextView tvMessage2 = (TextView) view.findViewById(R.id.message2);
        TextView tvMessage3 = (TextView) view.findViewById(R.id.message3);
        TextView tvMessage4 = (TextView) view.findViewById(R.id.message4);
        TextView startTask = (TextView) view.findViewById(R.id.tvStartTask);
        TextView startAfter5Min = (TextView) view.findViewById(R.id.tvStartAfter5Min);
        TextView cancel = (TextView) view.findViewById(R.id.tvCancel);
        // The task name is embedded after a two-character prefix.
        String message1 = "现在"+taskName+"正在学习，要不要先休息5分钟，然后再开始任务呢？";

        Spannable message1Spannable = new SpannableString(message1);
        // indexOf finds the first match, normally at index 2 right after the prefix, so a
        // 3-character name gets bold and black over 2 to 5. An empty name matches at 0 and gives
        // an empty span.
        message1Spannable.setSpan(new StyleSpan(Typeface.BOLD), message1.indexOf(taskName), message1.indexOf(taskName)+taskName.length(), SpannableString.SPAN_INCLUSIVE_INCLUSIVE);
        message1Spannable.setSpan(new ForegroundColorSpan(Color.BLACK), message1.indexOf(taskName), message1.indexOf(taskName)+taskName.length(), SpannableString.SPAN_INCLUSIVE_INCLUSIVE);
        tvMessage1.setText(message1Spannable);

        Spannable message2Spannable = new SpannableString("点击“开始任务”，将终止本次学习，进入任务学习模式；");
        // Indices count UTF-16 chars of the literal: 2 to 8 covers the quoted button name
        // including both quote marks, 10 to 16 the six characters after the first comma and the
        // verb before them, and 19 to 25 the last six characters before the final semicolon.
        message2Spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#41197F")),2,8, SpannableString.SPAN_INCLUSIVE_INCLUSIVE);
        message2Spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#41197F")),10,16, SpannableString.SPAN_INCLUSIVE_INCLUSIVE);
        message2Spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#41197F")),19,25, SpannableString.SPAN_INCLUSIVE_INCLUSIVE);
        tvMessage2.setText(message2Spannable);

        Spannable message3Spannable = new SpannableString("点击“休息5分钟后开始任务”，将终止本次学习模式，在休息5分钟后，进入任务学习模式；");
        // 2 to 14 covers the quoted button name with its quotes (12 chars), 18 to 24 the six
        // characters just before the first plain comma, and 35 to 41 the last six before the
        // semicolon. Editing the literal shifts these ranges.
        message3Spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#41197F")),2,14, SpannableString.SPAN_INCLUSIVE_INCLUSIVE);
        message3Spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#41197F")),18,24, SpannableString.SPAN_INCLUSIVE_INCLUSIVE);
        message3Spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#41197F")),35,41, SpannableString.SPAN_INCLUSIVE_INCLUSIVE);
        tvMessage3.setText(message3Spannable);

        Spannable message4Spannable = new SpannableString("点击“取消”，不保存任务清单，可重新设置任务清单");
        // 2 to 6 covers the quoted word together with both of its quote marks.
        message4Spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#41197F")),2,6, SpannableString.SPAN_INCLUSIVE_INCLUSIVE);
        tvMessage4.setText(message4Spannable);

        // ORs the underline flag into the existing paint flags, so other flags such as
        // anti-aliasing are kept.
        cancel.getPaint().setFlags(cancel.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);

        dialog  = new Dialog(context,R.style.AlertDialogStyle);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Listeners are attached only when a handler exists. Without one the three buttons are
        // inert and only the back key closes the dialog, since outside taps are disabled.
        if(mHandler != null ){
            startTask.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The code is sent before dismiss here, the reverse of the showMessage
                    // variants; the handler runs later on its own looper either way.
                    mHandler.sendEmptyMessage(0);
                    dialog.dismiss();
                }
            });

            startAfter5Min.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mHandler.sendEmptyMessage(1);
                    dialog.dismiss();
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mHandler.sendEmptyMessage(2);
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Fixed two-button prompt. The handler receives 0 for cancel and 1 for confirm, and mHandler
     * must be non-null because the listeners call it unchecked.
     */
    public void showApproveMsg(Context context,final Handler mHandler){
        hideAll(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_alert_dialog_approve, null);
        TextView cancel = (TextView) view.findViewById(R.id.tv_cancel);
        TextView confirm = (TextView) view.findViewById(R.id.tv_confirm);
        TextView tvMessage = (TextView) view.findViewById(com.hb.dialog.R.id.message);
        Spannable message = new SpannableString("系统监测到有用户正在申请绑定您的小叶精灵设备，是否立即处理？如“忽略”，你也可以在“我的-设置-小叶精灵精灵设备管理”中查看审批请求。");
        // 32 to 34 colors the two characters inside the first pair of quotes, without the quotes.
        // 42 to 58 colors the settings path inside the second pair, again without its quotes.
        message.setSpan(new ForegroundColorSpan(Color.parseColor("#41197F")),32, 34, SpannableString.SPAN_INCLUSIVE_INCLUSIVE);
        message.setSpan(new ForegroundColorSpan(Color.parseColor("#41197F")),42, 58, SpannableString.SPAN_INCLUSIVE_INCLUSIVE);
        tvMessage.setText(message);

        dialog  = new Dialog(context,R.style.AlertDialogStyle);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                mHandler.sendEmptyMessage(0);
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                mHandler.sendEmptyMessage(1);
            }
        });
    }

    /**
     * Shows a share command with a single share action. Unlike the other dialogs, a tap outside
     * closes it.
     */
    public void showShareCmd(Context context, final String shareCmd, final Handler mHandler){
        hideAll(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_alert_share_cmd, null);
        LinearLayout llShare = (LinearLayout) view.findViewById(R.id.llShare);
        final TextView tvMessage = (TextView) view.findViewById(com.hb.dialog.R.id.message);
        tvMessage.setText(shareCmd);

        dialog  = new Dialog(context,R.style.AlertDialogStyle);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);

        dialog.show();

        llShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mHandler != null){
                    // The command travels in obj with what set to 1, so the handler can read the
                    // text without keeping a reference of its own.
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = shareCmd;
                    mHandler.sendMessage(msg);
                    // Dismiss happens only when a handler exists; with a null handler the share
                    // area does nothing and an outside tap closes the dialog.
                    dialog.dismiss();
                }
            }
        });
    }
}
