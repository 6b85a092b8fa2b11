/*
 * Builds and shows a bottom sheet listing the installed apps that can deliver an upgrade: web
 * browsers and app stores that can show this app's page. The constructor queries the package
 * manager once and stores the rows in upMethods. onCreate sizes the window and attaches a
 * MethodAdapter. The adapter binds one row per entry with a MethodClickListener, which reads the
 * dialog's context and downloadUrl back through the adapter's dialog field. Row type 0 marks a
 * browser and type 1 a store, matching the two branches of that listener.
 */
package app.upgrade.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalraria.R;
import com.dalraria.entity.LocalPackageInfo;
import com.dalraria.entity.UpMethodEntity;

import java.util.ArrayList;
import java.util.List;

public class UpMethodDialog extends Dialog {
    public List<UpMethodEntity> upMethods;
    public Context context;
    public RecyclerView recyclerView;
    public final String downloadUrl;

    public UpMethodDialog(Context context, List<UpMethodEntity> upMethods, String mDownloadUrl) {
        super(context, R.style.UpgradeDialog);
        this.context = context;
        this.downloadUrl = mDownloadUrl;
        this.upMethods = null;
        List<UpMethodEntity> array = new ArrayList<UpMethodEntity>();
        Context currentContext = this.context;
        ArrayList<LocalPackageInfo> appList = new ArrayList<LocalPackageInfo>();
        PackageManager packageManager = currentContext.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        Uri uri = Uri.parse("http://");
        intent.setData(uri);
        // A bare http link with the browsable category is answered by the installed web browsers.
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_ALL);
        // firstInfo is null only when the list is empty, and then the loop below does not run, so
        // the null is never read.
        ResolveInfo firstInfo = resolveInfoList.isEmpty() ? null : resolveInfoList.get(0);
        for (ResolveInfo resolveInfo : resolveInfoList) {
            // keep only the browsers ranked like the first match
            if (firstInfo.priority == resolveInfo.priority && firstInfo.isDefault == resolveInfo.isDefault) {
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                String packageName = activityInfo.packageName;
                String className = activityInfo.name;
                String label = activityInfo.loadLabel(packageManager).toString();
                Drawable drawable = resolveInfo.activityInfo.loadIcon(packageManager);
                appList.add(new LocalPackageInfo(0, drawable, label, packageName, className));
            }
        }
        // the app stores that can open this app's page
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + currentContext.getPackageName()));
        // Every store match is kept with no ranking filter, and stores are added after the
        // browsers, so browsers come first in the list.
        for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(market, PackageManager.MATCH_ALL)) {
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            appList.add(new LocalPackageInfo(1, activityInfo.loadIcon(packageManager), activityInfo.loadLabel(packageManager).toString(),
                    activityInfo.packageName, activityInfo.name));
        }
        // Each LocalPackageInfo is copied field by field into an UpMethodEntity, keeping the order
        // and the type code.
        for (int i = 0; i < appList.size(); ++i) {
            LocalPackageInfo info = appList.get(i);
            array.add(new UpMethodEntity(info.getType(), info.getAppIcon(), info.getAppName(),
                    info.getPackageName(), info.getClassName()));
        }
        this.upMethods  = array;
    }

    /**
     * Converts density-independent pixels to pixels for the current screen, dropping the fraction;
     * at density 2.625, 56 dp gives 147 px.
     */
    public int dpToPx(int dp) {
        Resources r = context.getResources();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return px;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_up_method);

        // MATCH_PARENT横向充满并且在最底部，高度可以手动设置
        Window window = getWindow();

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int screenHeight = displayMetrics.heightPixels;
        int count = upMethods.size();

        // Estimated header height is a 16 sp title plus 32 dp; sp also follows the user's font
        // scale.
        int titleHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, context.getResources().getDisplayMetrics());
        titleHeight = titleHeight + dpToPx(32);
        // Each row is counted as 56 dp.
        int methodHeight = count * dpToPx(56);
        int totalHeight = methodHeight + titleHeight;
        window.setGravity(Gravity.BOTTOM);

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Caps the sheet at one third of the screen and otherwise wraps the content. For example,
        // at density 3 and font scale 1 with 5 rows, the estimate is 48 + 96 + 840 = 984 px. That
        // is above 800 on a 2400 px screen, so the height becomes 800.
        if (totalHeight > screenHeight / 3) {
            lp.height  = screenHeight / 3;
        } else {
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        }
        window.setAttributes(lp);
        window.setWindowAnimations(R.style.dialog_bottom_anim_style);

        // 获取recylerview
        recyclerView = findViewById(R.id.up_method_recyclerview);
        // 设置layoutManager --- 布局显示的形式（排列）
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        // 设置适配器
        MethodAdapter adapter = new MethodAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Adapter over the outer dialog's upMethods; its dialog field gives MethodClickListener access
     * to the dialog's context and downloadUrl.
     */
    public class MethodAdapter extends RecyclerView.Adapter {
        UpMethodDialog dialog = UpMethodDialog.this;
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_up_method, parent, false);
            return new MethodViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@androidx.annotation.NonNull RecyclerView.ViewHolder holder, int position) {
            MethodViewHolder methodHolder = (MethodViewHolder)holder;
            UpMethodEntity methodEntity = upMethods.get(position);
            methodHolder.icon.setImageDrawable(methodEntity.getAppIcon());
            methodHolder.label.setText(methodEntity.getAppName());
            // A new listener is set on every bind, so a recycled row acts on the entity it now
            // shows, not the one it first held.
            methodHolder.container.setOnClickListener(new MethodClickListener(this, methodEntity));
        }

        @Override
        public int getItemCount() {
            return upMethods.size();
        }

        /**
         * Holds the row views, found once in the inflated row layout, so binding does not search
         * the view tree again.
         */
        public class MethodViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout container;
            public ImageView icon;
            public TextView label;
            public MethodViewHolder(View itemView) {
                super(itemView);
                this.container = itemView.findViewById(R.id.method_container);
                this.icon = itemView.findViewById(R.id.method_icon);
                this.label = itemView.findViewById(R.id.method_label);
            }
        }
    }
}
