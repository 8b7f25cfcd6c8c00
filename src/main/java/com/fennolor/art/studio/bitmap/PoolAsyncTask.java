/*
 * A base class in the style of AsyncTask that runs doInBackground on a shared, bounded thread pool
 * and delivers results to a static Handler. execute moves status from PENDING to RUNNING and calls
 * onPreExecute on the caller's thread. It then stores the params in the worker and submits the
 * FutureTask. When the future completes, done posts either a result message, which leads to
 * finish, onPostExecute and FINISHED, or a cancel message, which leads to onCancelled. Every
 * instance shares the handler, thread factory, queue and executor.
 */
package com.fennolor.art.studio.bitmap;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class PoolAsyncTask<Params, Progress, Result> {

    /**
     * A Handler built with no Looper binds to the Looper of the thread that initializes this
     * class, so that thread must have one, normally the main thread.
     */
    private static final InternalHandler handler = new InternalHandler();
    private static final ThreadFactory threadFactory = new PoolThreadFactory();
    /**
     * ThreadPoolExecutor adds threads beyond the single core thread only once these 10 slots are
     * full. With 10 threads busy and 10 tasks queued, a further execute is rejected with
     * RejectedExecutionException.
     */
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(10);
    /**
     * Core size 1, maximum 10, and threads above the core size end after 10 idle seconds.
     */
    private static final ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(1, 10, 10, TimeUnit.SECONDS,
            workQueue, threadFactory);

    protected abstract Result doInBackground(Params... params);

    /**
     * The field is volatile because execute and finish write it on different threads from those
     * that may read it.
     */
    private volatile PoolTaskStatus status = PoolTaskStatus.PENDING;

    public final PoolTaskStatus getStatus() {
        return status;
    }

    protected void onPreExecute() {}

    protected void onPostExecute(Result result) {}

    protected void onProgressUpdate(Progress... values) {}

    protected void onCancelled() {}

    /**
     * Cancelling does not change status; done then posts a cancel message instead of a result.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        return future.cancel(mayInterruptIfRunning);
    }

    public final PoolAsyncTask<Params, Progress, Result> execute(Params... params) {
        // PENDING falls through the switch, so only a fresh task proceeds.
        if (status != PoolTaskStatus.PENDING) {
            switch (status) {
                case RUNNING:
                    throw new IllegalStateException("throw IllegalStateException -  the task is already running.");
                case FINISHED:
                    throw new IllegalStateException(
                            "throw IllegalStateException -  the task has already been executed (a task can be executed only once)");
            }
        }
        status = PoolTaskStatus.RUNNING;
        this.onPreExecute();
        // Params are stored before submission, and handing the future to the executor makes them
        // visible to the pool thread that calls the worker.
        worker.params = params;
        threadPoolExecutor.execute(future);
        return this;
    }

    private final ParamsTaskCallable<Params, Result> worker = new PoolWorker();
    /**
     * done runs on whichever thread completes the future: the pool thread after call returns, or
     * the thread that calls cancel.
     */
    private final FutureTask<Result> future = new FutureTask<Result>(worker) {
        @Override
        protected void done() {
            Result result = null;
            try
            {
                // get does not block here because the future has already completed.
                result = get();
            } catch (InterruptedException e) {
            	Log.w("AsyncTask", e);
            } catch (ExecutionException e)
            {
                // This is thrown on the completing thread and no message is posted, so neither
                // callback runs and status stays RUNNING.
                throw new RuntimeException(
                    "ExecutionException RuntimeException - An error occured while executing doInBackground()",
                    e.getCause());
            } catch (CancellationException e) {
            	// A cancelled task gets onCancelled only; finish is not called, so onPostExecute
            	// is skipped and status is not set to FINISHED.
            	handler.obtainMessage(InternalHandler.MESSAGE_CANCEL_TASK, 
            			new TaskMessage<>(PoolAsyncTask.this, (Object[]) null)).sendToTarget();
            	return;
            } catch (Throwable t) {
            	new RuntimeException("Throwable RuntimeException - An error occured while executing doInBackground()",
                    t);
            }
            // This point is also reached after an InterruptedException, in which case the posted
            // result is null.
            handler.obtainMessage(InternalHandler.MESSAGE_POST_RESULT, new TaskMessage<>(PoolAsyncTask.this, result))
                    .sendToTarget();
        }
    };

    /**
     * finish runs on the handler's thread, so onPostExecute sees main-thread state there.
     */
    private void finish(Result result) {
        onPostExecute(result);
        status = PoolTaskStatus.FINISHED;
    }

    public enum PoolTaskStatus {
        /**
         * Indicates that the task has not been executed yet.
         */
        PENDING,
        /**
         * Indicates that the task is running.
         */
        RUNNING,
        /**
         * Indicates that the task has finished.
         */
        FINISHED,
    }

    private static class InternalHandler extends Handler {

        static final int MESSAGE_POST_RESULT = 0x1;

        static final int MESSAGE_POST_PROGRESS = 0x2;

        static final int MESSAGE_CANCEL_TASK = 0x3;

        @Override
        public void handleMessage(Message inputMessage) {
            TaskMessage message = (TaskMessage) inputMessage.obj;
            switch (inputMessage.what) {
            case MESSAGE_POST_RESULT:
                // The result was wrapped as a single-element varargs array, so it is element 0.
                message.task.finish(message.data[0]);
                break;
            case MESSAGE_POST_PROGRESS:
                message.task.onProgressUpdate(message.data);
                break;
            case MESSAGE_CANCEL_TASK:
            	// Cancel messages carry no data, so only the task reference is used.
            	message.task.onCancelled();
            	break;
            }
        }
    }

    private static class TaskMessage<Data> {

        final PoolAsyncTask      task;

        final Data[] data;

        TaskMessage(PoolAsyncTask task, Data... data) {
            this.task = task;
            this.data = data;
        }
    }

    /**
     * params is set by execute before the callable is submitted.
     */
    private static abstract class ParamsTaskCallable<Params, Result> implements Callable<Result> {

        Params[] params;
    }
    
    class PoolWorker extends ParamsTaskCallable<Params, Result> {

        @Override
        public Result call() {
            // Lowers the priority of the pool thread each time a task runs on it.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            return doInBackground(params);
        }
    }


    static class PoolThreadFactory implements ThreadFactory {

        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            // Thread names count up from 1 across the life of the process.
            return new Thread(runnable, "MyAsyncTask #" + threadNumber.getAndIncrement());
        }
    }
}
