/*
 * A base class in the style of AsyncTask whose execute sends tasks through SERIAL_EXECUTOR. That
 * executor queues each FutureTask and hands it to THREAD_POOL_EXECUTOR only after the previous one
 * has finished. The worker sets taskInvoked, runs doInBackground and posts the result itself. The
 * future's done method posts only if the worker never started, so each task produces at most one
 * result message. On the handler's thread, finish calls onCancelled(result) or onPostExecute
 * according to the cancelled flag, then sets status to FINISHED.
 */
package com.fennolor.art.studio.bitmap;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class SerialAsyncTask<Params, Progress, Result> {

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
	/**
	 * Example: with 4 processors the core size is 5 and the maximum is 9, and extra threads end
	 * after 1 idle second.
	 */
	private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
	private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
	private static final int KEEP_ALIVE = 1;

    public static final Executor SERIAL_EXECUTOR = new SerialExecutor();

    /**
     * Up to 128 tasks wait here before the pool grows past its core size.
     */
    private static final BlockingQueue<Runnable> poolWorkQueue = new LinkedBlockingQueue<>(128);
    
    private static final ThreadFactory threadFactory = new SerialThreadFactory();

    public static final Executor THREAD_POOL_EXECUTOR
            = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
                    TimeUnit.SECONDS, poolWorkQueue, threadFactory);

    /**
     * execute uses this executor, so tasks started with execute run one at a time.
     */
    private static volatile Executor defaultExecutor = SERIAL_EXECUTOR;

    /**
     * Bound to the Looper of the thread that initializes the class, which must have one.
     */
    private static final ResultHandler handler = new ResultHandler();

    protected abstract Result doInBackground(Params... params);

    /**
     * Kept apart from the future's own state so that finish can decide between onCancelled and
     * onPostExecute when the result arrives.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();

    private final ParamsWorkerCallable<Params, Result> worker = new SerialWorker();
    /**
     * Set to true as soon as the worker starts, which stops done from posting a second result.
     */
    private final AtomicBoolean taskInvoked = new AtomicBoolean();

    private volatile SerialTaskStatus status = SerialTaskStatus.PENDING;

    private void postResultIfNotInvoked(Result result)
    {
    	if (!taskInvoked.get())
    	{
    		postResult(result);
    	}
    }
    
    /**
     * Returns its argument so call can both post the result and return it to the future.
     */
    private Result postResult(Result result)
    {
        @SuppressWarnings("unchecked")
        Message message = handler.obtainMessage(ResultHandler.MESSAGE_POST_RESULT,
                new ResultMessage<>(this, result));
        message.sendToTarget();
        return result;
    }

    public final SerialTaskStatus getStatus() {
        return status;
    }

    protected void onPreExecute() {}

    protected void onPostExecute(Result result) {}

    protected void onProgressUpdate(Progress... values) {}

    /**
     * By default this ignores the result and forwards to the no-argument form.
     */
    protected void onCancelled(Result result) {
        onCancelled();
    }

    protected void onCancelled() {}

    public final boolean isCancelled() {
        return cancelled.get();
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
    	// The flag is set before cancelling the future, so a result message already queued is
    	// still routed to onCancelled.
    	cancelled.set(true);
    	return future.cancel(mayInterruptIfRunning);
    }

    public final SerialAsyncTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(defaultExecutor, params);
    }

    public final SerialAsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor, Params... params) {
        if (status != SerialTaskStatus.PENDING) {
            switch (status) {
            case RUNNING:
                throw new IllegalStateException("throw IllegalStateException - Cannot execute task:"
                        + " the task is already running.");
            case FINISHED:
                throw new IllegalStateException("throw IllegalStateException - Cannot execute task:"
                        + " the task has already been executed (a task can be executed only once)");
            }
        }
        status = SerialTaskStatus.RUNNING;
        this.onPreExecute();
        worker.params = params;
        // Submits the future itself, so done runs after call returns or after the task is
        // cancelled.
        executor.execute(future);
        return this;
    }

    private final FutureTask<Result> future = new FutureTask<Result>(worker) {
        @Override
        protected void done()
        {
        	try 
        	{
                // If the worker has run, it has already posted the result and nothing more is
                // sent.
                postResultIfNotInvoked(get());
        	}  
            catch (InterruptedException e)
           	{
            	Log.w("AsyncTask", e);
            }
            catch (ExecutionException e)
            {
                // This is thrown on the completing thread with no message posted, so status stays
                // RUNNING and neither callback runs.
                throw new RuntimeException(
                    "ExecutionException RuntimeException - An error occured while executing doInBackground()",
                    e.getCause());
            } 
            catch (CancellationException e)
            {
            	// This is reached when the task is cancelled before its worker starts; finish then
            	// receives null and calls onCancelled(null).
            	postResultIfNotInvoked(null);
            }
        }
    };

    private void finish(Result result) {
        // Cancellation is checked when the result is delivered, not when it was produced.
        if (isCancelled()) {
            onCancelled(result);
        } else {
            onPostExecute(result);
        }
        status = SerialTaskStatus.FINISHED;
    }

    public enum SerialTaskStatus {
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

    private static class ResultMessage<Data> {

        final SerialAsyncTask task;

        final Data[] data;

        ResultMessage(SerialAsyncTask task, Data... data) {
            this.task = task;
            this.data = data;
        }
    }

    private static abstract class ParamsWorkerCallable<Params, Result> implements Callable<Result> {
        Params[] params;
    }

    private static class ResultHandler extends Handler {

        static final int MESSAGE_POST_RESULT = 0x1;

        static final int MESSAGE_POST_PROGRESS = 0x2;

        @Override
        @SuppressWarnings({ "unchecked", "rawtypes" })
        public void handleMessage(Message inputMessage) {
            ResultMessage resultMessage = (ResultMessage) inputMessage.obj;
            switch (inputMessage.what) {
                case MESSAGE_POST_RESULT:
                    // There is only one result
                    resultMessage.task.finish(resultMessage.data[0]);
                    break;
                case MESSAGE_POST_PROGRESS:
                    resultMessage.task.onProgressUpdate(resultMessage.data);
                    break;
            }
        }
    }

    class SerialWorker extends ParamsWorkerCallable<Params, Result> {
        @Override
        public Result call()
        {
        	// Set before doInBackground so that a cancel arriving mid-run does not cause done to
        	// post a second result.
        	taskInvoked.set(true);
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            return postResult(doInBackground(params));
        }
    }

    static class SerialThreadFactory implements ThreadFactory {

        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + threadNumber.getAndIncrement());
        }
    }

    /**
     * tasks and active are guarded by the executor's monitor; active is the wrapper currently
     * handed to the pool, or null when idle.
     */
    private static class SerialExecutor implements Executor {

        final ArrayDeque<Runnable> tasks = new ArrayDeque<>();

        Runnable active;

        public synchronized void execute(final Runnable command) {
            // The wrapper starts the next task in finally, so a throwing task does not stall the
            // queue.
            tasks.offer(new Runnable() {
                public void run() {
                    try {
                        command.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            // The chain is started only when idle; otherwise the running wrapper's finally picks
            // up the new task.
            if (active == null) {
                scheduleNext();
            }
        }

        protected synchronized void scheduleNext() {
            // When the deque is empty, poll returns null and active becomes null, so the next
            // execute restarts the chain.
            if ((active = tasks.poll()) != null) {
                THREAD_POOL_EXECUTOR.execute(active);
            }
        }
    }
}
