/*
 * Builds process detail records for this app's running processes from ActivityManager and the
 * Android version. getAppProcessDetails keeps the running processes that share the app's uid and
 * flags the one named like the application's default process. getCurrentProcessDetails searches
 * that list for this pid. When the pid is missing, it builds a record from getProcessName() with
 * importance 0 and the default flag false. buildProcessDetails$default swaps in zero or false for
 * each argument whose mask bit is set before calling the four-argument builder.
 */
package app.crash;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import l8.f0_2;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ProcessDetailsProvider {
    /**
     * The one shared instance; the private constructor blocks any other.
     */
    public static final ProcessDetailsProvider INSTANCE = new ProcessDetailsProvider();

    private ProcessDetailsProvider() {
    }

    /**
     * Above API 33 the platform's own process name is used and must not be null. From API 28 to 33
     * Application.getProcessName() is used, with null mapped to "". Below 28 the result is always
     * "".
     */
    private final String getProcessName() {
        if (Build.VERSION.SDK_INT > 33) {
            String processName = android.os.Process.myProcessName();
            Intrinsics.checkNotNull(processName);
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
     * Mask bit 2 resets pid to 0, bit 4 resets impact to 0 and bit 8 sets isDefaultProcess to
     * false. No bit touches processName, and the trailing Object is ignored. For example, mask 12
     * keeps pid but zeroes impact and forces the flag false.
     */
    public static f0_2.e_2.d_2.a_2.c_2 buildProcessDetails$default(ProcessDetailsProvider helper, String processName, int pid, int impact, boolean isDefaultProcess, int mask, Object unused) {
        if ((mask & 2) != 0) {
            pid = 0;
        }
        if ((mask & 4) != 0) {
            impact = 0;
        }
        if ((mask & 8) != 0) {
            isDefaultProcess = false;
        }
        return helper.buildProcessDetails(processName, pid, impact, isDefaultProcess);
    }

    public final f0_2.e_2.d_2.a_2.c_2 buildProcessDetails(String processName, int pid, int impact) {
        Intrinsics.checkNotNullParameter(processName, "processName");
        // Mask 8 clears only the default flag, so pid and impact pass through unchanged.
        return buildProcessDetails$default(this, processName, pid, impact, false, 8, null);
    }

    public final f0_2.e_2.d_2.a_2.c_2 buildProcessDetails(String processName, int pid, int impact, boolean isDefaultProcess) {
        Intrinsics.checkNotNullParameter(processName, "processName");
        f0_2.e_2.d_2.a_2.c_2 details = f0_2.e_2.d_2.a_2.c_2.a()
                .e(processName)
                .d(pid)
                .c(impact)
                .b(isDefaultProcess)
                .a();
        Intrinsics.checkNotNullExpressionValue(details, "build(...)");
        return details;
    }

    public final List getAppProcessDetails(Context context) {
        List processes;
        Intrinsics.checkNotNullParameter(context, "context");
        int uid = context.getApplicationInfo().uid;
        String defaultProcessName = context.getApplicationInfo().processName;
        // A missing service, or one that is not an ActivityManager, gives an empty process list
        // instead of failing.
        Object systemService = context.getSystemService("activity");
        ActivityManager activityManager = systemService instanceof ActivityManager ? (ActivityManager) systemService : null;
        // getRunningAppProcesses() may return null, which is also treated as no processes.
        if (activityManager == null || (processes = activityManager.getRunningAppProcesses()) == null) {
            processes = CollectionsKt.emptyList();
        }
        Iterable<ActivityManager.RunningAppProcessInfo> nonNullProcesses = CollectionsKt.filterNotNull(processes);
        ArrayList<ActivityManager.RunningAppProcessInfo> ownProcesses = new ArrayList();
        for (ActivityManager.RunningAppProcessInfo processInfo : nonNullProcesses) {
            // Only entries whose uid matches the app's uid are kept, so other apps' processes
            // never appear.
            if (processInfo.uid == uid) {
                ownProcesses.add(processInfo);
            }
        }
        // The result is presized to the filtered count.
        ArrayList result = new ArrayList(CollectionsKt.collectionSizeOrDefault(ownProcesses, 10));
        for (ActivityManager.RunningAppProcessInfo ownProcess : ownProcesses) {
            result.add(f0_2.e_2.d_2.a_2.c_2.a()
                    .e(ownProcess.processName)
                    .d(ownProcess.pid)
                    .c(ownProcess.importance)
                    .b(Intrinsics.areEqual(ownProcess.processName, defaultProcessName))
                    .a());
        }
        return result;
    }

    public final f0_2.e_2.d_2.a_2.c_2 getCurrentProcessDetails(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        int myPid = android.os.Process.myPid();
        // This is a linear scan that stops at the first record whose c() equals this process's
        // pid.
        Iterator iterator = getAppProcessDetails(context).iterator();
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
        // Mask 12 keeps myPid but forces importance 0 and the default flag false when the pid was
        // not found in the running list.
        return current == null ? buildProcessDetails$default(this, getProcessName(), myPid, 0, false, 12, null) : current;
    }
}
