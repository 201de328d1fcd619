// 替身（stand-in）：androidx.databinding:viewbinding 不在可用的仓库中，这里只写项目调用的成员。
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
    @NonNull
    View getRoot();
}
