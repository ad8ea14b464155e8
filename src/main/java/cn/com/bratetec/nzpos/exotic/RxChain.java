/*
 * Runs Node steps one after another with RxJava. exec takes the next node from mQueue; execNode
 * runs its evolution on the computation scheduler and delivers the result on the main thread,
 * where nodeToNode records it, moves the node to mOverQueue and calls exec again for queued nodes.
 * When exec finds the queue empty it fires the chain end listener and sets the end flag that isEnd
 * reports. dispose cancels running work and clears both queues.
 */
package cn.com.bratetec.nzpos.exotic;

import com.zentatro.baselibrary.utils.LogUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Description: 链表任务
 */
public class RxChain {

    private static final String TAG = "===" + RxChain.class.getSimpleName() + "::";

    private CompositeDisposable mDisposable = new CompositeDisposable();

    /**
     * mQueue holds nodes still waiting; mOverQueue holds each finished node once, in finish order,
     * for nodeAllOk.
     */
    private Queue<Node> mQueue = new ConcurrentLinkedQueue<>();
    private Queue<Node> mOverQueue = new ConcurrentLinkedQueue<>();

    private OnChainStart mOnChainStart;

    private OnChainEnd mOnChainEnd;

    public interface OnChainStart {
        void onStart(RxChain rxChain);
    }

    public interface OnChainEnd {
        void onEnd(RxChain rxChain);
    }

    public RxChain addOnChainStart(OnChainStart onChainStart) {
        mOnChainStart = onChainStart;
        return this;
    }

    public RxChain addOnChainEnd(OnChainEnd onChainEnd) {
        mOnChainEnd = onChainEnd;
        return this;
    }

    public RxChain addNode(Node node) {
        mQueue.offer(node);
        return this;
    }

    /**
     * Checks only finished nodes, so it returns true before any node has finished and for a chain
     * with none.
     */
    public boolean nodeAllOk() {
        for (Node node : mOverQueue)
            if (!node.status()) return false;
        return true;
    }

    private boolean mEndTag;

    /**
     * Because nodeToNode re-enters this method after every queued node, the start listener fires
     * before each node, not once: a three-node chain fires it three times and the end listener
     * once.
     */
    public void exec() {
        // An empty queue on the first call fires the end listener without any start.
        if (mQueue.isEmpty()) {
            if (mOnChainEnd != null) mOnChainEnd.onEnd(this);
            mEndTag = true;
        } else {
            if (mOnChainStart != null) mOnChainStart.onStart(this);
            mEndTag = false;
            execNode(mQueue.poll(), true);
        }
    }

    /**
     * Runs a node outside the queue: its result is recorded in mOverQueue, but the chain does not
     * advance.
     */
    public void execSingleNode(Node node) {
        execNode(node, false);
    }

    public boolean isEnd() {
        return mEndTag;
    }

    private void execNode(Node node, boolean isQueue) {
        if (node == null) return;

        Disposable disposable = Observable.just(node)
                .subscribeOn(Schedulers.computation())
                .map(new Function<Node, Boolean>() {

                    // Each execNode builds a new Function, so this monitor belongs to one run and
                    // nothing notifies it; wait only pauses up to 500 ms and can be interrupted.
                    final Object lock = new Object();

                    @Override
                    public Boolean apply(Node node) throws Exception {
                        long start = System.currentTimeMillis();
                        boolean status = node.evolution();
                        long execPeriod = System.currentTimeMillis() - start;
                        // Integer division prints whole seconds, so any run under 1000 ms logs 0.
                        LogUtils.eTag(TAG, "----------执行时长 ：" + execPeriod / 1000 + "--------");
                        // A fast step is padded: a 120 ms run waits 500 ms more, about 620 ms in
                        // all, while a run of 500 ms or more returns at once.
                        if (execPeriod < 500) {// 执行过快时额外等待 500ms
                            synchronized (lock) {
                                try {
                                    lock.wait(500);
                                } catch (InterruptedException e) {
                                    // dispose() interrupts the wait; the result has no receiver, and
                                    // throwing would reach RxJava's global handler and end the app.
                                }
                            }
                        }
                        return status;
                    }
                })
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        // Runs when subscribe is called, before the node's evolution is scheduled.
                        if (node.getOnNodeStart() != null)
                            node.getOnNodeStart().onStart(RxChain.this, node);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                               @Override
                               public void accept(Boolean status) throws Exception {
                                   node.setStatus(status);
                                   nodeToNode(node, isQueue);
                               }
                           }
                        , new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                node.setStatus(false);
                                nodeToNode(node, isQueue);
                            }
                        });

        mDisposable.add(disposable);
    }

    private void nodeToNode(Node currentNode, boolean isQueue) {
        if (currentNode.getOnNodeEnd() != null)
            currentNode.getOnNodeEnd().onEnd(RxChain.this, currentNode);
        // The contains check keeps a node that runs twice, for example through execSingleNode,
        // from being listed twice.
        if (!mOverQueue.contains(currentNode)) mOverQueue.offer(currentNode);
        // Only queued runs advance the chain; single runs stop here.
        if (isQueue) exec();
    }

    public void dispose() {
        // After this the composite stays disposed, so subscriptions added by later exec calls are
        // disposed as soon as they are added.
        mDisposable.dispose();
        mQueue.clear();
        mOverQueue.clear();
        mEndTag = false;
    }

}
