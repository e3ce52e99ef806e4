/*
 * Stand-in for the part of the device's job scheduler that Robolectric leaves out: Robolectric's JobScheduler
 * records a job but drops the work enqueued for it, so a JobIntentService never gets its work. This one runs
 * the job as the device does: on the main looper it creates and binds the job's service and starts the job,
 * hands out the job's enqueued work in order, and destroys the service once the work runs out. Work left
 * from an earlier run of the app (an earlier test) is dropped.
 */
package com.apple.android.music.shadows;

import android.app.Application;
import android.app.Service;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class ShadowJobRunner extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    private static final Map<Integer, Queue<JobWorkItem>> work = new HashMap<>();
    private static final Set<Integer> running = new HashSet<>();
    private static Application application;

    @Override
    @Implementation
    public int enqueue(JobInfo job, JobWorkItem item) {
        synchronized (work) {
            work(job.getId()).add(item);
        }
        // Constraints and delays in JobInfo are not waited for, as a device would wait; the job
        // starts on the next main-looper turn.
        new Handler(Looper.getMainLooper()).post(() -> start(job));
        return super.enqueue(job, item);
    }

    /** The job's work in this run of the app. */
    private static Queue<JobWorkItem> work(int jobId) {
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            work.clear();
            running.clear();
        }
        return work.computeIfAbsent(jobId, id -> new ArrayDeque<>());
    }

    private static void start(JobInfo job) {
        synchronized (work) {
            if (work(job.getId()).isEmpty() || !running.add(job.getId())) {
                return;
            }
        }
        ServiceController<? extends Service> service;
        try {
            service = Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(Service.class))
                    .create();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Binder callback = new Binder();
        callback.attachInterface((IJobCallback) Proxy.newProxyInstance(IJobCallback.class.getClassLoader(),
                new Class<?>[]{IJobCallback.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "dequeueWork":
                            synchronized (work) {
                                JobWorkItem next = work(job.getId()).poll();
                                if (next == null) {
                                    running.remove(job.getId());
                                    new Handler(Looper.getMainLooper()).post(service::destroy);
                                }
                                return next;
                            }
                        case "completeWork":
                            return true;
                        case "asBinder":
                            return callback;
                        // jobFinished and the other callbacks do nothing here; the service is
                        // destroyed only when dequeueWork finds no work left.
                        default:
                            return null;
                    }
                }), IJobCallback.class.getName());
        try {
            IJobService.Stub.asInterface(service.get().onBind(new Intent())).startJob(new JobParameters(callback, null,
                    job.getId(), job.getExtras(), null, null, 0, true, false, false, null, null, null));
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }
}
