/*
 * One step of work for RxChain. Subclasses put the step in evolution, whose boolean result RxChain
 * stores through setStatus; the optional start and end listeners are called by RxChain around the
 * run, with the chain and the node.
 */
package cn.com.bratetec.nzpos.exotic;

/**
 * 节点
 */
public abstract class Node {

    private String name;

    private OnNodeStart mOnNodeStart;

    private OnNodeEnd mOnNodeEnd;

    private boolean status;

    public boolean status() {
        return this.status;
    }

    /**
     * Package-private so only classes in this package, such as RxChain, record the result:
     * evolution's return value on success, false when it throws.
     */
    void setStatus(boolean status) {
        this.status = status;
    }

    public Node(String name, OnNodeStart onNodeStart, OnNodeEnd onNodeEnd) {
        this.name = name;
        this.mOnNodeStart = onNodeStart;
        this.mOnNodeEnd = onNodeEnd;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public OnNodeStart getOnNodeStart() {
        return mOnNodeStart;
    }

    public void setOnNodeStart(OnNodeStart onNodeStart) {
        mOnNodeStart = onNodeStart;
    }

    public OnNodeEnd getOnNodeEnd() {
        return mOnNodeEnd;
    }

    public void setOnNodeEnd(OnNodeEnd onNodeEnd) {
        mOnNodeEnd = onNodeEnd;
    }

    /**
     * Reads the same field as status().
     */
    public boolean isStatus() {
        return status;
    }

    /**
     * 具体业务
     *
     * @return 当前节点业务运行结果
     */
    public abstract boolean evolution();

    /**
     * 结束清理
     */
    public abstract void finish();

    /**
     * 节点开始监听
     */
    public interface OnNodeStart {
        /**
         * Called when RxChain subscribes, before evolution is scheduled.
         */
        void onStart(RxChain rxChain, Node node);
    }

    /**
     * 节点结束监听
     */
    public interface OnNodeEnd {
        /**
         * Called on the Android main thread after status is set and before the next queued node
         * starts.
         */
        void onEnd(RxChain rxChain, Node node);
    }
}
