package f8;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import db.o_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import l8.f0_2;

import rb.n_2;

public final class j_2 {
    public static final j_2 a = new j_2();

    private j_2() {
    }

    /**
     * Name of the current process. Returns an empty string below API 28, or when the platform has
     * no name.
     */
    private final String f() {
        if (Build.VERSION.SDK_INT > 33) {
            String processName = android.os.Process.myProcessName();
            n_2.b(processName);
            return processName;
        }
        if (Build.VERSION.SDK_INT < 28) {
            return "";
        }
        String applicationProcessName = Application.getProcessName();
        if (applicationProcessName == null) {
            applicationProcessName = "";
        }
        return applicationProcessName;
    }

    /**
     * Mask bits replace arguments with defaults: 2 sets pid to 0, 4 sets impact to 0, 8 sets
     * isDefaultProcess to false. Example: mask 12 keeps pid, zeroes impact and clears the flag.
     */
    public static f0_2.e_2.d_2.a_2.c_2 c(j_2 helper, String processName, int pid, int impact, boolean isDefaultProcess, int mask, Object unused) {
        if ((mask & 2) != 0) {
            pid = 0;
        }
        if ((mask & 4) != 0) {
            impact = 0;
        }
        if ((mask & 8) != 0) {
            isDefaultProcess = false;
        }
        return helper.b(processName, pid, impact, isDefaultProcess);
    }

    public final f0_2.e_2.d_2.a_2.c_2 a(String processName, int pid, int impact) {
        n_2.e(processName, "processName");
        // Mask 8 keeps pid and impact and forces isDefaultProcess to false.
        return c(this, processName, pid, impact, false, 8, null);
    }

    public final f0_2.e_2.d_2.a_2.c_2 b(String processName, int pid, int impact, boolean isDefaultProcess) {
        n_2.e(processName, "processName");
        f0_2.e_2.d_2.a_2.c_2 details = f0_2.e_2.d_2.a_2.c_2.a()
                .e(processName)
                .d(pid)
                .c(impact)
                .b(isDefaultProcess)
                .a();
        n_2.d(details, "build(...)");
        return details;
    }

    /**
     * Running processes that share this app's uid. A missing ActivityManager or a null process
     * list gives an empty list. A process is marked default when its name equals the application's
     * processName.
     */
    public final List d(Context context) {
        List processes;
        n_2.e(context, "context");
        int uid = context.getApplicationInfo().uid;
        String defaultProcessName = context.getApplicationInfo().processName;
        Object systemService = context.getSystemService("activity");
        ActivityManager activityManager = systemService instanceof ActivityManager ? (ActivityManager) systemService : null;
        if (activityManager == null || (processes = activityManager.getRunningAppProcesses()) == null) {
            processes = o_2.i();
        }
        Iterable<ActivityManager.RunningAppProcessInfo> nonNullProcesses = o_2.D(processes);
        ArrayList<ActivityManager.RunningAppProcessInfo> ownProcesses = new ArrayList();
        for (ActivityManager.RunningAppProcessInfo processInfo : nonNullProcesses) {
            if (processInfo.uid == uid) {
                ownProcesses.add(processInfo);
            }
        }
        ArrayList result = new ArrayList(o_2.r(ownProcesses, 10));
        for (ActivityManager.RunningAppProcessInfo ownProcess : ownProcesses) {
            result.add(f0_2.e_2.d_2.a_2.c_2.a()
                    .e(ownProcess.processName)
                    .d(ownProcess.pid)
                    .c(ownProcess.importance)
                    .b(n_2.a(ownProcess.processName, defaultProcessName))
                    .a());
        }
        return result;
    }

    /**
     * Entry whose pid matches this process. If none is listed, it falls back to the current name
     * and pid, with impact 0 and not default (mask 12).
     */
    public final f0_2.e_2.d_2.a_2.c_2 e(Context context) {
        n_2.e(context, "context");
        int myPid = android.os.Process.myPid();
        Iterator iterator = d(context).iterator();
        Object candidate;
        while (true) {
            if (!iterator.hasNext()) {
                candidate = null;
                break;
            }
            candidate = iterator.next();
            if (((f0_2.e_2.d_2.a_2.c_2) candidate).c() == myPid) {
                break;
            }
        }
        f0_2.e_2.d_2.a_2.c_2 current = (f0_2.e_2.d_2.a_2.c_2) candidate;
        return current == null ? c(this, f(), myPid, 0, false, 12, null) : current;
    }
}
