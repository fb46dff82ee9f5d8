/*
 * Dialog built around one layout that its builder inflates, with no title bar, closing on Back or
 * a touch outside; callers look up the layout's views through getView.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ScrollView;

/**
 * A dialog that shows one inflated layout and closes with Back or a tap outside it.
 */
public class ViewDialog extends Dialog {

    private final View view;

    /**
     * Package-private so only the builder makes one; the title feature is requested here because
     * it must come before the setContentView that build calls next.
     */
    ViewDialog(Context context, int theme, View view) {
        super(context, theme);
        this.view = view;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);
    }

    /** The inflated layout, for finding its views. */
    public View getView() {
        return view;
    }

    public static class ViewDialogBuilder {
        private final Context context;
        /**
         * theme and layoutRes stay 0 until set; layoutRes must be set before build, since 0 names
         * no layout.
         */
        private int theme;
        private int layoutRes;
        private boolean wrapInScrollView;

        public ViewDialogBuilder(Context context) {
            this.context = context;
        }

        /** 0 takes the default dialog theme. */
        public ViewDialogBuilder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public ViewDialogBuilder setView(int layoutRes, boolean wrapInScrollView) {
            this.layoutRes = layoutRes;
            this.wrapInScrollView = wrapInScrollView;
            return this;
        }

        public ViewDialog build() {
            // Inflated with no parent, so the layout's root gets no layout params from a
            // container; the ScrollView branch lets tall content scroll inside the dialog.
            View view = LayoutInflater.from(context).inflate(layoutRes, null);
            ViewDialog dialog = new ViewDialog(context, theme, view);
            if (wrapInScrollView) {
                ScrollView scrollView = new ScrollView(context);
                scrollView.addView(view);
                dialog.setContentView(scrollView);
            } else {
                dialog.setContentView(view);
            }
            return dialog;
        }
    }
}
