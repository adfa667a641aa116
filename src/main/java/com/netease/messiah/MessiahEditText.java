/*
 * Connects native game code to Android text input. showInputView opens one of two views. The first
 * is a reusable full-width AlertDialog holding its own EditText. The second, used when a width and
 * height are given, is a transparent full-screen Dialog with a MessiahEditBox placed at given
 * coordinates. Typed text, the finished text and keyboard height changes go back through the
 * static native callbacks. onGlobalLayout works out the keyboard height from the visible display
 * frame on each call, moves the open view above the keyboard, and closes input when the height
 * falls to zero. A non-null mEditTextDialog marks the edit-box view as open. initialize must run
 * before getInstance returns this object.
 */
package com.netease.messiah;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class MessiahEditText
{
    /**
     * Editor kinds passed in from native code and mapped by getInputType; TYPE_ALPHABET and
     * TYPE_ALPHANUMERIC have no case there, so they become plain text.
     */
    static final int TYPE_NUMBER = 1;
    static final int TYPE_ALPHABET = 2;
    static final int TYPE_ALPHANUMERIC = 3;
    static final int TYPE_EMAILADDRESS = 4;
    static final int TYPE_PASSWORD = 5;

    /**
     * The field inside the inflated inputview layout, used only by the dialog view; the edit-box
     * view uses mEditText instead.
     */
    private EditText editText;
    private View mView;
    private RelativeLayout linearLayout;
    /**
     * Built once in initInputView and shown again for each dialog-based input, so its listeners
     * and view persist between sessions.
     */
    private AlertDialog mInputViewDialog = null;
    /**
     * Last accepted keyboard height in pixels, with 0 meaning hidden; every close path resets it
     * to 0, and closeInputView treats 0 as nothing to close. mMaxInputViewHeight holds the largest
     * height ever accepted and is only used as a first-open fallback.
     */
    private static int mInputViewHeight;
    private static int mMaxInputViewHeight;

    /**
     * Non-null only while an edit box is open; created in createEditBox and cleared in
     * closeEditBox, and inputFinish uses it to tell which view is active.
     */
    private MessiahEditBox mEditText = null;
    private Dialog mEditTextDialog = null;
    private View mEditTextView = null;
    private ViewGroup mEditTextViewGroup = null;
    /**
     * Copied from createEditBox arguments so onGlobalLayout can work out a new top margin when the
     * keyboard height changes.
     */
    private int mEditTextDH = 0;
    private int mEditTextTop = 0;
    private int mKeyboardLeft = 0;
    private int mKeyboardRight = 0;
    /**
     * True when both low flag bits were set; only then does onGlobalLayout move the edit box as
     * the keyboard resizes.
     */
    private boolean mEditTextType = false;
    /**
     * Set only while onGlobalLayout detaches and re-adds the edit box, so a transient zero height
     * during that relayout does not close input.
     */
    private boolean mIgnoreHeightChange = false;
    /**
     * Set by showInputView and cleared on the next onGlobalLayout, so the per-model fallback
     * applies to the first layout pass only.
     */
    private boolean mIsFirstOpen = false;
    /**
     * Decoded from flag bit 4 in showInputView; both editor-action listeners read it to decide
     * whether an action key finishes input.
     */
    private boolean mIsSingleLine = true;
    private FrameLayout.LayoutParams mLayoutParams = null;

    private static Activity m_activity = null;
    public static MessiahEditText instance = null;
    /**
     * Returns null, after logging an error, until initialize has run on some instance.
     */
    public static MessiahEditText getInstance()
    {
        if (instance == null)
            Log.e("MessiahEditText", "instance is null");
        return instance;
    }
    private final Platform mPlatform;

    /**
     * Inflates both layouts up front so later show calls only configure and display them; the
     * activity is kept in a static field shared by all instances.
     */
    public MessiahEditText(Activity InstanceActivity, Platform platform)
    {
        m_activity = InstanceActivity;
        mPlatform = platform;

        initInputView();
        initEditBox();
    }

    public void initialize()
    {
        // Publishes this object before native registration, so native code reaching getInstance
        // sees it.
        instance = this;
        NativeRegisterClass();
    }

    /**
     * Keyboard height is the root view height minus the visible frame height. For example, a 2400
     * px root with a 1500 px visible frame gives 900. While the keyboard is counted as hidden,
     * heights under 50 are ignored so small inset changes are not taken for a keyboard. Once it is
     * counted as shown, any change, including back to 0, is accepted.
     */
    public void onGlobalLayout()
    {
        int height;

        Rect r = new Rect();
        final View decorView = m_activity.getWindow().getDecorView();
        decorView.getWindowVisibleDisplayFrame(r);

        int screenHeight = decorView.getRootView().getHeight();
        height = screenHeight - r.height();
        if (Build.MODEL.equals("Pixel 4a") || Build.MODEL.equals("Pixel 5"))
        {
            // Pixel 4a/5 may report a few pixels (up to 44) of keyboard height while the IME is hidden;
            // treat such a small value as 0.
            if (height > 0  &&  height <= 44  && mInputViewHeight > height)
            {
                height = 0;
            }
        }

        if ((Build.MODEL.equals("V2056A") || Build.MODEL.equals("V2049A") || Build.MODEL.equals("V2164KA") || Build.MODEL.equals("V2141A")) && mIsFirstOpen == true && mInputViewHeight <= 0 && height == 0 && mMaxInputViewHeight > 0)
        {
            // On these VIVO models no keyboard height may be reported when the IME opens for the first time,
            // so use the largest height seen so far.
            height = mMaxInputViewHeight;
        }
        mIsFirstOpen = false;

        // Records the visible frame's horizontal bounds on every non-negative reading, even when
        // the height is unchanged, for getKeyboardLeft and getKeyboardRight.
        if (height >= 0)
        {
            mKeyboardLeft = r.left;
            mKeyboardRight = r.right;
        }
        if (height != mInputViewHeight && height >= 0)
        {
            if (mIgnoreHeightChange && height == 0)
                return;
        
            if (mInputViewHeight > 0 || height >= 50)
            {
                mInputViewHeight = height;
                if (height > mMaxInputViewHeight)
                    mMaxInputViewHeight = height;
                // A zero height reports the hide with isscrollview true, then closes whichever
                // view is open without calling OnInputFinish.
                if (height == 0)
                {
                    // IME keyboard is hidden.
                    OnHeightChanged(height, true);
                    if (mEditText != null)
                        closeEditBox();
                    if (mInputViewDialog != null)
                        mInputViewDialog.cancel();
                }
                else
                {
                    if (mEditText == null)
                    {
                        // Dialog view: lifts the dialog to sit above the keyboard, at two measured
                        // row heights up. For example, screen 2400, keyboard 900, row 100 and
                        // r.top 0 give y = 2400 - 900 - 200 = 1300. A dialog placed at y = -10000
                        // has a negative y and is left off-screen.
                        Window w = mInputViewDialog.getWindow();
                        WindowManager.LayoutParams a = w.getAttributes();
                        if (a.y >= 0)
                        {
                            linearLayout.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            int y = screenHeight - height - linearLayout.getMeasuredHeight() * 2 + r.top;
                            if (y >= 0 && a.y != y) {
                                a.y = y;
                                w.setAttributes(a);
                            }
                        }
                    }
                    else if (mEditTextType)
                    {
                        mIgnoreHeightChange = true; // ignore height changes while the edit box is re-added

                        // The box and its container must be detached before they are re-added,
                        // since a view cannot be added to a second parent.
                        ViewGroup vg = (ViewGroup) mEditText.getParent();
                        if (vg != null)
                            vg.removeView(mEditText);

                        vg = (ViewGroup) mEditTextView.getParent();
                        if (vg != null)
                            vg.removeView(mEditTextView);

                        // For example, top 1600, dh 100 and keyboard 900 give 600, which is not
                        // negative, so the margin becomes 1600 - height/4 - 1000. With a layout
                        // height of 80 that is 580. A negative result pins the box at minus a
                        // quarter of its height instead.
                        int topMargin = mEditTextTop - (mEditTextDH + height);
                        if (topMargin < 0)
                            topMargin = -mLayoutParams.height / 4;
                        else
                            topMargin = mEditTextTop - mLayoutParams.height / 4 - (mEditTextDH + height);

                        mLayoutParams.topMargin = topMargin;
                        mEditTextViewGroup.addView(mEditText, mLayoutParams);

                        mEditTextDialog.setContentView(mEditTextView, mLayoutParams);

                        // 确保软键盘可见
                        mEditText.requestFocus();

                        mIgnoreHeightChange = false;
                    }

                    OnHeightChanged(height, false);
                }
            }
        }
    }

    /**
     * Builds the reusable dialog view: an inflated layout with an EditText and a clear button,
     * wrapped in an AlertDialog with cancel and show listeners.
     */
    private void initInputView()
    {
        LayoutInflater m_factory = LayoutInflater.from(m_activity);
        mView = m_factory.inflate(R.layout.inputview, null);

        linearLayout = mView.findViewById(R.id.linearlayout);

        editText = mView.findViewById(R.id.edit_text);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.d("initInputView", String.format("actionId: %d", actionId));
                // In multi-line mode every action falls through to the default handling, so action
                // keys never finish input there.
                if (!mIsSingleLine)
                    return false;
                // This list also accepts IME_ACTION_UNSPECIFIED, unlike the edit-box listener,
                // which accepts it only on devices with the ARC feature.
                if (actionId == EditorInfo.IME_ACTION_GO ||
                    actionId == EditorInfo.IME_ACTION_UNSPECIFIED ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_SEND ||
                    actionId == EditorInfo.IME_ACTION_NONE)
                {
                    inputFinish();
                    return true;
                }
                return false;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Sends the whole current text after every edit, not just the changed range.
                OnTextChanged(editText.getText().toString());
            }
        });
        Button clearText = mView.findViewById(R.id.clear_txt);
        // Clearing the text also fires the watcher above, so native code receives an empty string.
        clearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
            }
        });

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(m_activity, R.style.MessiahAlertDialogStyle);
        // Runs on every cancel, including touch outside and the cancel calls in inputFinish and
        // closeInputView. Those callers have already reported OnHeightChanged(0, false), so native
        // code then gets a second report with true.
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // IME keyboard is hidden.
                OnHeightChanged(0, true);
                mInputViewHeight = 0;
                // 使用Timer延时关闭软键盘
                Timer timer = new Timer();
                // Hides the keyboard 10 ms later from the Timer's own thread instead of inline in
                // the cancel callback.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        ((InputMethodManager) m_activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mView.getWindowToken(),0);
                    }
                }, 10);
            }
        });
        dialogBuilder.setCancelable(true);
        mInputViewDialog = dialogBuilder.create();

        mInputViewDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Asks for the keyboard twice, first a plain showSoftInput and then a forced
                // toggle on the dialog's window.
                InputMethodManager inputMethodManager = (InputMethodManager) m_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(editText, 0);
                inputMethodManager.toggleSoftInputFromWindow(mView.getWindowToken(), InputMethodManager.SHOW_FORCED, 1);
            }
        });

        mInputViewDialog.setView(mView, 0, 0, 0, 0);            //设置Dialog显示的View对象
        mInputViewDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Inflates the container once; each edit box is added into it and it is reused across dialogs,
     * which is why closeEditBox must detach it from the old dialog.
     */
    private void initEditBox()
    {
        LayoutInflater m_factory = LayoutInflater.from(m_activity);
        mEditTextView = m_factory.inflate(R.layout.inputview2, null);
        mEditTextViewGroup = mEditTextView.findViewById(R.id.layout);
    }

    /**
     * Reports a hidden keyboard, sends the final text, resets the stored height and closes the
     * active view. mEditText being non-null selects the edit-box view over the dialog.
     */
    private void inputFinish()
    {
        if (mEditText != null)
        {
            // IME keyboard is hidden.
            OnHeightChanged(0, false);
            if (mEditText.getText() != null)
                OnInputFinish(mEditText.getText().toString());
            mInputViewHeight = 0;
            closeEditBox();
        }
        else
        {
            OnHeightChanged(0, false);
            if (editText.getText() != null)
                OnInputFinish(editText.getText().toString());
            mInputViewHeight = 0;
            mInputViewDialog.cancel();
        }
    }

    public void closeEditBox()
    {
        // Posted to the UI thread, so the work runs later. The mEditTextDialog check makes
        // repeated calls harmless once the first has cleared the fields.
        m_activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mEditTextDialog != null)
                {
                    InputMethodManager inputMethodManager = (InputMethodManager) m_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

                    // Detaching both views lets the next createEditBox add them to a new dialog
                    // without a parent conflict.
                    ViewGroup vg = (ViewGroup) mEditText.getParent();
                    if (vg != null)
                        vg.removeView(mEditText);

                    vg = (ViewGroup) mEditTextView.getParent();
                    if (vg != null)
                        vg.removeView(mEditTextView);

                    mEditTextDialog.cancel();
                    mEditTextDialog = null;
                    mEditText = null;
                }
            }
        });
    }

    /**
     * The three fields are written on the calling thread before the post, while the dialog and box
     * are built on the UI thread.
     */
    public void createEditBox(final String text, final String hintText, final int left, final int top, final int width, final int height, final int color, final int returnType, final int maxLength, final int inputType, final int dh, final boolean isAlphanumeric)
    {
        mEditTextDH = dh;
        mEditTextType = isAlphanumeric;
        mEditTextTop = top;
        Log.d("createEditBox", String.format("%d - %d", width, height));
        m_activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mEditTextDialog = new Dialog(m_activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
                {
                    // Any touch that reaches the dialog itself, outside the edit box, closes it
                    // without sending OnInputFinish.
                    @Override
                    public boolean onTouchEvent(MotionEvent event)
                    {
                        // IME keyboard is hidden.
                        OnHeightChanged(0, true);
                        mInputViewHeight = 0;
                        closeEditBox();
                        return true;
                    }
                };
                mEditTextDialog.setCanceledOnTouchOutside(true);

                Window window = mEditTextDialog.getWindow();
                mEditText = new MessiahEditBox(m_activity.getApplicationContext());

                mEditText.setFocusable(true);
                mEditText.setFocusableInTouchMode(true);

                mEditText.setBackgroundColor(Color.TRANSPARENT);
                mEditText.setSingleLine(mIsSingleLine);
                // returnType 1 gives Send, 2 gives None, 3 gives Go, and any other value gives
                // Done. Every case also turns off the full-screen extract UI.
                if (returnType == 1)
                    mEditText.setImeOptions(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                else if (returnType == 2)
                    mEditText.setImeOptions(EditorInfo.IME_ACTION_NONE | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                else if (returnType == 3)
                    mEditText.setImeOptions(EditorInfo.IME_ACTION_GO | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                else
                    mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                mEditText.setInputType(inputType);

                // A maxLength of zero or less installs an empty filter array, so no length limit
                // applies.
                if (maxLength > 0)
                    mEditText.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(maxLength) });
                else
                    mEditText.setFilters(new InputFilter[0]);
                Log.d("createEditBox", String.format("maxLength: %d", maxLength));

                mEditText.setPadding(0, 0, 0, 0);

                // Text size is set in raw pixels, two less than the requested height, so it fits
                // the box.
                mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, height - 2);

                // Incoming color is packed with red in the top byte and alpha in the lowest, and
                // is reordered into Android's ARGB. For example, 0xFF0000FF gives r=255, g=0, b=0,
                // a=255, which is opaque red.
                int r = (color >> 24) & 0xFF;
                int g = (color >> 16) & 0xFF;
                int b = (color >> 8) & 0xFF;
                int a = color & 0xFF;
                int rgba = Color.argb(a, r, g, b);
                mEditText.setTextColor(rgba);
                mEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (mEditText.getText() != null)
                            OnTextChanged(mEditText.getText().toString());
                    }
                });
                mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        Log.d("initInputView", String.format("actionId: %d", actionId));
                        // Only single-line boxes finish on these keys; IME_ACTION_UNSPECIFIED is
                        // handled separately below.
                        if (mIsSingleLine &&
                            (actionId == EditorInfo.IME_ACTION_GO ||
                            actionId == EditorInfo.IME_ACTION_NONE ||
                            actionId == EditorInfo.IME_ACTION_DONE ||
                            actionId == EditorInfo.IME_ACTION_SEND))
                        {
                            inputFinish();
                            return true;
                        }
                        // 带有 ARC 设备管理特性的设备需要特殊处理
                        else if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED)
                        {
                            if (m_activity.getPackageManager().hasSystemFeature("org.chromium.arc.device_management"))
                            {
                                inputFinish();
                                return true;
                            }
                        }
                        return false;
                    }
                });

                mEditText.setHint(hintText);
                mEditText.setText(text);

                // Puts the cursor after any preset text so typing appends to it.
                if (mEditText.getText() != null && mEditText.getText().toString().length() > 0)
                    mEditText.setSelection(mEditText.getText().toString().length());

                // The box is twice the requested height and centered vertically on top. For
                // example, top 500 and height 40 give topMargin 480 and height 80. onGlobalLayout
                // later rewrites topMargin on this same object.
                mLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                mLayoutParams.leftMargin = left;
                mLayoutParams.topMargin =  top - height / 2;
                mLayoutParams.width = width;
                mLayoutParams.height = height * 2;
                mLayoutParams.gravity = Gravity.TOP | Gravity.START;

                mEditTextViewGroup.addView(mEditText, mLayoutParams);
                mEditTextDialog.setContentView(mEditTextView, mLayoutParams);
                mEditTextDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        InputMethodManager inputMethodManager = (InputMethodManager) m_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(mEditText, 0);                         //显示软键盘
                    }
                });
                // Keeps the keyboard requested whenever this window has focus, in addition to the
                // show listener's explicit request.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                // 确保软键盘可见
                mEditText.requestFocus();
                mEditTextDialog.show();
            }
        });
    }

    /**
     * Returns false only when an edit box is already open. Flag bit 4 selects single line and bit
     * 8 disables suggestions. The low two bits set to 0 show the dialog's text field on screen,
     * and set to 3 let the edit box follow the keyboard. The date argument is passed to
     * createEditBox as the text color.
     */
    public boolean showInputView(final String text, final String hintText, final int editType, final int returnType, final int maxLength, final int flag, final int left, final int top, final int width, final int height, final int dh, final int date)
    {
        if (mEditTextDialog != null)
        {
            Log.e("showInputView", "Cannot show input view more than once.");
            return false;
        }
        final int f_edit_type = getInputType(editType);

        // For example, flag 5 is single line with low bits 01, so the dialog is placed at y =
        // -10000, while flag 4 is single line with the field visible.
        mIsSingleLine = (flag & 4) != 0;
        boolean f_show_edit_text = (flag & 3) == 0;
        int f_edit_type_flags = f_edit_type;
        if (!mIsSingleLine)
            f_edit_type_flags |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        if ((flag & 8) != 0)
        {
            f_edit_type_flags |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        }
        mIsFirstOpen = true;

        // A positive width and height choose the positioned edit box; otherwise the shared dialog
        // is used and left, top and dh are ignored.
        if (width > 0 && height > 0)
        {
            createEditBox(text, hintText, left, top, width, height, date, returnType, maxLength, f_edit_type_flags, dh, (flag & 3) == 3);
        }
        else
        {
            final int finalF_edit_type_flags = f_edit_type_flags;
            m_activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The dialog width is the display width minus the left and right safe insets,
                    // keeping it clear of any cutout.
                    Rect insets = mPlatform.getSafeInsetLeftRight();
                    Window w = mInputViewDialog.getWindow();

                    w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                    // 显示Dialog
                    mInputViewDialog.show();
                    // Measuring right after show() gives the row height needed for the starting y,
                    // before any layout pass has run.
                    linearLayout.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);  //主动去测量父View高度

                    WindowManager.LayoutParams a = w.getAttributes();
                    a.gravity = Gravity.TOP;
                    a.x = 0;
                    // When the field is hidden, y = -10000 places the dialog far above the screen
                    // while its EditText still takes keyboard input.
                    a.y = f_show_edit_text ? (m_activity.getWindow().getDecorView().getRootView().getHeight() - linearLayout.getMeasuredHeight() * 2) : -10000;
                    a.dimAmount = 0;
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    m_activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    a.width = displayMetrics.widthPixels - insets.left - insets.right;

                    // FLAG_LAYOUT_NO_LIMITS allows the window to be positioned outside the screen
                    // bounds, which the hidden case relies on.
                    a.flags = a.flags | WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_FULLSCREEN;                //大小不受限制
                    w.setAttributes(a);

                    if (returnType == 1)
                        editText.setImeOptions(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                    else if (returnType == 2)
                        editText.setImeOptions(EditorInfo.IME_ACTION_NONE | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                    else if (returnType == 3)
                        editText.setImeOptions(EditorInfo.IME_ACTION_GO | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                    else
                        editText.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                    editText.setSingleLine(mIsSingleLine);
                    editText.setHint(hintText);
                    if (maxLength > 0)
                        editText.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(maxLength) });
                    else
                        editText.setFilters(new InputFilter[0]);
                    editText.setText(text);

                    if (editText.getText() != null && editText.getText().toString().length() > 0)
                        editText.setSelection(editText.getText().toString().length());
                    // The input type is applied after setText and the filters, and before the
                    // focus request that brings up the keyboard.
                    editText.setInputType(finalF_edit_type_flags);
                    editText.requestFocus();

                    Log.d("showInputView", String.format("maxLength: %d", maxLength));
                }
            });
        }

        return true;
    }

    /**
     * Returns false, without closing anything, when the stored height is 0. Otherwise it reports
     * the hide, sends the final text and closes the active view.
     */
    public boolean closeInputView()
    {
        if (mEditTextDialog != null)
        {
            if (mInputViewHeight == 0)
                return false;
            OnHeightChanged(0, false);
            mInputViewHeight = 0;
            if (mEditText.getText() != null)
                OnInputFinish(mEditText.getText().toString());
            closeEditBox();
        }
        else
        {
            if (mInputViewHeight == 0)
                return false;
            OnHeightChanged(0, false);
            mInputViewHeight = 0;
            OnInputFinish(editText.getText().toString());
            mInputViewDialog.cancel();
        }
        return true;
    }

    /**
     * Left and right edges of the visible frame recorded by the latest onGlobalLayout call with a
     * non-negative height; both stay 0 before the first such call.
     */
    public int getKeyboardLeft()
    {
        return mKeyboardLeft;
    }
    public int getKeyboardRight()
    {
        return mKeyboardRight;
    }

    /**
     * Implemented in the library loaded below. isscrollview is true when input closes through
     * touch, cancel or a layout-detected hide, and false when it closes through inputFinish or
     * closeInputView.
     */
    public static native void OnHeightChanged(float height, boolean isscrollview);
    public static native void OnInputFinish(final String text);
    public static native void OnTextChanged(final String text);
    public static native void NativeRegisterClass();

    /**
     * Only number, email and password kinds get their own classes; any other value, including
     * unknown ones, gives plain text.
     */
    private int getInputType(int editType)
    {
        switch (editType)
        {
            case MessiahEditText.TYPE_NUMBER:
                return InputType.TYPE_CLASS_NUMBER;
            case MessiahEditText.TYPE_EMAILADDRESS:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            case MessiahEditText.TYPE_PASSWORD:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }

        return InputType.TYPE_CLASS_TEXT;
    }

    /**
     * Loads the native library when the class initializes, before any of the native methods can be
     * called.
     */
    static
    {
        System.loadLibrary("Game");
    }
}
