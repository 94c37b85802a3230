// Stand-in for the unserved RxPermissions library (com.tbruyelle.rxpermissions2): request(...) checks the
// permissions with the platform; when all are granted it emits true at once, else it asks the user through
// a headless fragment and emits whether all were granted when the answer comes back.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.subjects.AsyncSubject;

public class RxPermissions {
    private static final String TAG = "RxPermissions";
    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    public Observable<Boolean> request(final String... permissions) {
        return Observable.defer(() -> {
            List<String> missing = new ArrayList<>();
            for (String p : permissions)
                if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
            if (missing.isEmpty()) return Observable.just(true);
            FragmentManager fm = activity.getSupportFragmentManager();
            PermissionsFragment fragment = (PermissionsFragment) fm.findFragmentByTag(TAG);
            if (fragment == null) {
                fragment = new PermissionsFragment();
                fm.beginTransaction().add(fragment, TAG).commitNow();
            }
            return fragment.ask(missing.toArray(new String[0]));
        });
    }

    /** Headless fragment that owns the permission requests and receives their results. */
    public static class PermissionsFragment extends Fragment {
        private final SparseArray<AsyncSubject<Boolean>> pending = new SparseArray<>();
        private int nextCode = 1;

        Observable<Boolean> ask(String[] permissions) {
            AsyncSubject<Boolean> subject = AsyncSubject.create();
            int code = nextCode++;
            pending.put(code, subject);
            requestPermissions(permissions, code);
            return subject;
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            AsyncSubject<Boolean> subject = pending.get(requestCode);
            if (subject == null) return;
            pending.remove(requestCode);
            boolean granted = grantResults.length > 0;
            for (int r : grantResults) granted &= r == PackageManager.PERMISSION_GRANTED;
            subject.onNext(granted);
            subject.onComplete();
        }
    }
}
