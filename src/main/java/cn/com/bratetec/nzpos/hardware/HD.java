/*
 * Declares a hardware device that is connected, driven with numbered actions and disconnected, and
 * that answers through a ResponseListener. HDRetryConnect wraps any HD. Each doAction runs on a
 * new thread. When the device throws DisconnectedException, or was marked disconnected, it runs
 * connect() on another thread and waits a bounded time before running the action. A pending
 * reconnect task is kept across calls, so later actions either reuse its result or replace it.
 */
package cn.com.bratetec.nzpos.hardware;

import com.zentatro.baselibrary.utils.LogUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public interface HD<R, T> {
    String TAG = "===" + HD.class.getSimpleName() + "::";

    boolean connect();

    void disconnect();//释放资源，销毁设备数据等

    /**
     * 执行一个硬件动作，设备未连接时抛出 DisconnectedException
     *
     * @param action
     * @param r
     * @param responseListener
     */
    void doAction(int action, Request<R> r, ResponseListener<T> responseListener) throws DisconnectedException;

    void inject(Object... args);

    String name();

    interface ResponseListener<T> {
        void response(Response<T> response);
    }

    class HDRetryConnect {

        /**
         * Returns at once and does the work on a fresh thread. doActionAsyn is synchronized on
         * this instance, so queued actions for the same wrapper run one after another.
         */
        public synchronized <R, T> void doAction(
                final HD<R, T> hd,
                final int action,
                final Request<R> r,
                final ResponseListener<T> responseListener) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    doActionAsyn(hd, action, r, responseListener);
                }
            }).start();
        }

        /**
         * Non-null while a reconnect is pending or its result has not yet been used; isAlive()
         * tests exactly this.
         */
        private FutureTask<Boolean> mFutureTask;
        private long execTime;
        /**
         * Compared with milliseconds since execTime, so 10000000 means a pending reconnect is
         * replaced only after about 2.8 hours.
         */
        private long timeoutFuture = 10000000;

        /**
         * Set only when a reconnect reports failure and cleared when a new connect attempt starts,
         * so the first call after construction uses hd.doAction directly.
         */
        private boolean isDisconnected;

        private void connect() {
            isDisconnected = false;
        }

        private void disconnect() {
            isDisconnected = true;
        }

        private boolean disconnected() {
            return isDisconnected;
        }

        private boolean timeout() {
            return (System.currentTimeMillis() - execTime) > timeoutFuture;
        }

        private boolean isAlive() {
            return mFutureTask != null;
        }

        private void destroyTask() {
            mFutureTask = null;
        }

        /**
         * Order matters: a pending task is checked first, then the failure flag, and only then is
         * the device used directly. A DisconnectedException from it waits 4 s instead of 5 s.
         */
        private synchronized <R, T> void doActionAsyn(HD<R, T> hd, int action, final Request<R> r, final ResponseListener<T> responseListener) {
            if (isAlive()) {
                continueExecTask(hd, action, r, responseListener);
                return;
            }
            if (disconnected()) {
                LogUtils.eTag(TAG, "尚未连接， 开始重连");
                reconnectInTime(5000, hd, action, r, responseListener);
                return;
            }
            try {
                hd.doAction(action, r, responseListener);
            } catch (DisconnectedException e) {
                LogUtils.eTag(TAG, "出现未连接异常， 开始重连");
                reconnectInTime(4000, hd, action, r, responseListener);
            }
        }

        private <R, T> void continueExecTask(HD<R, T> hd, int action, Request<R> r, ResponseListener<T> responseListener) {
            // A task older than timeoutFuture is abandoned and replaced by a fresh reconnect.
            if (timeout()) {
                LogUtils.eTag(TAG, "距上一次连接时间过长， 开始重连");
                reconnectInTime(5000, hd, action, r, responseListener);
                return;
            }
            // Example: a reconnect starts at t=0 with a 5000 ms wait and hd.connect() finishes at
            // 7000 ms. A call at 6000 ms gets a reconnecting error and the action does not run. A
            // call at 8000 ms reads true, runs the action and clears the task.
            if(!mFutureTask.isDone()){
                responseListener.response(new Response<>(hd.name(),new IllegalStateException("正在重连中...")));
            }else {
                Boolean connect = null;
                try {
                    connect = mFutureTask.get();
                    if (connect != null && connect) {
                        hd.doAction(action,r,responseListener);
                    }else {
                        disconnect();
                        hd.disconnect();
                        responseListener.response(new Response<>(hd.name(), new IllegalStateException("连接失败")));
                    }
                } catch (InterruptedException | ExecutionException | DisconnectedException e) {
                    responseListener.response(new Response<>(hd.name(), e));
                }finally {
                    destroyTask();
                }
            }
        }

        private <R, T> void reconnectInTime(long time, final HD<R, T> hd, final int action, final Request<R> r, final ResponseListener<T> responseListener) {
            Callable<Boolean> callable = new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    // Clears the failure flag before trying, so an attempt still in progress is
                    // not treated as a failed one.
                    connect();
                    return hd.connect();
                }
            };
            mFutureTask = new FutureTask<Boolean>(callable);
            execTime = System.currentTimeMillis();
            new Thread(mFutureTask).start();
            try {
                // Blocks the calling thread up to time ms; hd.connect() keeps running past that.
                Boolean connect = mFutureTask.get(time, TimeUnit.MILLISECONDS);
                LogUtils.eTag(TAG, hd.name() + "连接 ： " + (connect != null && connect ? "成功" : "失败"));
                if (connect != null && connect) {
                    hd.doAction(action, r, responseListener);
                } else {
                    disconnect();
                    hd.disconnect();
                    if (responseListener != null) {
                        responseListener.response(new Response<>(hd.name(), null, new IllegalStateException("连接失败")));
                    }
                }
                destroyTask();
            } catch (DisconnectedException e) {
                destroyTask();
                if (responseListener != null) {
                    responseListener.response(new Response<>(hd.name(), null, e));
                }
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                e.printStackTrace();
                LogUtils.eTag(TAG, hd.name() +"连接异常" + e + "  mFutureTask isDone ? " + mFutureTask.isDone());
                if(responseListener != null){
                    responseListener.response(new Response<>(hd.name(),null,e));
                }
            }
        }
    }

    class Code {

        /**
         * 控制硬件的代码
         */
        public static final int ACTION_CODE = -127;
    }
}
