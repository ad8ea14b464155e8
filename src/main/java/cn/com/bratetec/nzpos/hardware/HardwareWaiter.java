/*
 * Runs the startup hardware check. Three chain nodes (customer display, printer, card reader) each
 * connect a device from HardwareProvider. A shared HardwareDialog shows one row per node, found by
 * node name, with progress, success or failure. A failed node disconnects its device and offers
 * tap-to-retry for that node alone. Once every node is OK, a 1500 ms timer on the main thread
 * opens MainActivity. The timers are collected, so destroyData can cancel them together with the
 * chain and the dialog.
 */
package cn.com.bratetec.nzpos.hardware;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.com.bratetec.nzpos.activity.MainActivity;
import cn.com.bratetec.nzpos.common.HardwareDialogHelper;
import cn.com.bratetec.nzpos.exotic.Node;
import cn.com.bratetec.nzpos.exotic.RxChain;
import cn.com.bratetec.nzpos.tool.L;
import cn.com.bratetec.nzpos.view.ConfirmView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

public class HardwareWaiter {
    private Context mContext;
    private RxChain mRxChain;
    private HardwareDialogHelper.HardwareDialog mDialog;
    /**
     * Pending delayed navigations; disposing this in destroyData stops MainActivity from opening
     * after teardown.
     */
    private final CompositeDisposable mTimers = new CompositeDisposable();

    public HardwareWaiter(Context context) {
        this.mContext = context;
    }

    /**
     * Built once and shared by every node adapter; its button dismisses the dialog and opens
     * MainActivity.
     */
    private HardwareDialogHelper.HardwareDialog getDialog() {
        if (mDialog == null) {
            mDialog = HardwareDialogHelper.newHardwareDialog(mContext, new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    dialog.dismiss();
                    enterMainactivity(mContext);
                }
            });
        }
        return mDialog;
    }
    public void startUp() {
        try {
            mRxChain = new RxChain();
            final HardwareProvider provider = HardwareProvider.getProvider();
            HardwareDialogHelper.HardwareDialog dialog = getDialog();
            // The node name also serves as the key of its dialog row.
            HardwareNode led = new HardwareNode("客显", provider.getLed(), dialog,
                    new NodeRetryConnectedImpl(dialog));
            HardwareNode reader = new HardwareNode("读卡器", provider.getReader(mContext), dialog,
                    new NodeRetryConnectedImpl(dialog));
            HardwareNode printer = new HardwareNode("打印机", provider.getPrinter(mContext), dialog,
                    new NodeRetryConnectedImpl(dialog));
            // Nodes run in the order added, and the dialog is shown through the chain-start hook.
            // An exception while building or starting the chain is only logged.
            mRxChain.addNode(led)
                    .addNode(printer)
                    .addNode(reader)
                    .addOnChainStart(chain -> dialog.show())
                    .addOnChainEnd(new RxChainEndImpl())
                    .exec();
        } catch (Exception e) {
            e.printStackTrace();
            L.e("====异常==" + e.getMessage());
        }
    }

    /**
     * Disposes the chain, cancels pending navigation timers and dismisses the dialog; getDialog()
     * builds the dialog first if it was never created.
     */
    public void destroyData() {
        if (mRxChain != null) {
            mRxChain.dispose();
        }
        mTimers.dispose();
        getDialog().dismiss();
    }

    private static void enterMainactivity(Context context) {
        MainActivity.startActivity(context);
    }

    private void setSkip() {
        getDialog().setPositiveTxt("跳过", (dialog, which) -> enterMainactivity(mContext));
    }


    /**
     * evolution() returns the device's connect() result; finish() disconnects it and is called by
     * NodeEndAdapter when the node fails.
     */
    private static class HardwareNode extends Node {
        private HD mHD;

        HardwareNode(String name, HD hd, HardwareDialogHelper.HardwareDialog dialog, NodeEndAdapter.RetryConnectedListener retryConnectedListener) {
            super(name, NodeStartAdapter.adaper(dialog), NodeEndAdapter.adaper(dialog, retryConnectedListener));
            this.mHD = hd;
        }

        @Override
        public boolean evolution() {
            return mHD.connect();
        }

        @Override
        public void finish() {
            mHD.disconnect();
        }
    }

    private static class NodeStartAdapter implements Node.OnNodeStart {

        static NodeStartAdapter adaper(HardwareDialogHelper.HardwareDialog dialog) {
            return new NodeStartAdapter(dialog);
        }

        private NodeStartAdapter(HardwareDialogHelper.HardwareDialog dialog) {
            this.mDialog = dialog;
        }

        HardwareDialogHelper.HardwareDialog mDialog;

        @Override
        public void onStart(RxChain chain, Node node) {
            View hardwareView = mDialog.hardwareView(node.getName());
            TextView view = mDialog.getTextView(hardwareView);
            ConfirmView mConfirmView = mDialog.getConfirmView(hardwareView);
            view.setText(node.getName());
            mConfirmView.animatedWithState(ConfirmView.State.Progressing);
        }
    }

    private static class NodeEndAdapter implements Node.OnNodeEnd {

        static NodeEndAdapter adaper(HardwareDialogHelper.HardwareDialog dialog, RetryConnectedListener listener) {
            return new NodeEndAdapter(dialog, listener);
        }

        private NodeEndAdapter(HardwareDialogHelper.HardwareDialog dialog, RetryConnectedListener listener) {
            this.mDialog = dialog;
            this.mRetryConnectedListener = listener;
        }

        HardwareDialogHelper.HardwareDialog mDialog;

        RetryConnectedListener mRetryConnectedListener;

        @Override
        public void onEnd(RxChain chain, Node node) {
            View hardwareView = mDialog.hardwareView(node.getName());
            TextView view = mDialog.getTextView(hardwareView);
            ConfirmView mConfirmView = mDialog.getConfirmView(hardwareView);
            // On success the animation-end listener is cleared, so a retry prompt left from an
            // earlier failure is not installed when this animation ends. The success hook runs
            // after that.
            if (node.status()) {
                mConfirmView.animatedWithState(ConfirmView.State.Success);
                mConfirmView.setOnAnimEndListener(null);
                if (mRetryConnectedListener != null) {
                    mRetryConnectedListener.onEnd(chain, node);
                }
            } else {
                // Releases the device before showing the failure, so a retry starts from a
                // disconnected state.
                node.finish();
                mConfirmView.animatedWithState(ConfirmView.State.Fail);
                mConfirmView.setOnAnimEndListener(new ConfirmView.OnAnimEndListener() {
                    @Override
                    public void end(ConfirmView confirmView, ConfirmView.State state) {
                        // The row becomes clickable only after the failure animation ends. The
                        // click handler removes itself first, so repeated taps start a single
                        // retry of just this node.
                        view.setText(String.format("%s  初始化失败，请点击重试", node.getName()));
                        confirmView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                v.setOnClickListener(null);
                                chain.execSingleNode(node);
                            }
                        });
                    }
                });
            }
        }

        interface RetryConnectedListener {
            /**
             * 节点连接成功后回调
             *
             * @param chain
             * @param node
             */
            void onEnd(RxChain chain, Node node);
        }
    }

    /**
     * Success hook for each node: when the chain reports it has ended with every node OK, it waits
     * 1500 ms on the main thread, dismisses the dialog and opens MainActivity.
     */
    private class NodeRetryConnectedImpl implements NodeEndAdapter.RetryConnectedListener {
        private HardwareDialogHelper.HardwareDialog dialog;

        public NodeRetryConnectedImpl(HardwareDialogHelper.HardwareDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onEnd(RxChain chain, Node node) {
            if (chain.isEnd()) {
                if (chain.nodeAllOk()) {
                    mTimers.add(Observable.timer(1500, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<Long>() {
                                @Override
                                public void accept(Long aLong) throws Exception {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    enterMainactivity(mContext);
                                }
                            }));
                }
            }
        }
    }

    /**
     * Chain-end hook: after 1500 ms on the main thread it opens MainActivity only if every node is
     * OK. It does not dismiss the dialog, and when a node has failed it does nothing, leaving
     * retries to the rows.
     */
    private class RxChainEndImpl implements RxChain.OnChainEnd {
        @Override
        public void onEnd(RxChain chain) {
            mTimers.add(Observable.timer(1500, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(aLong -> {
                        if (chain.nodeAllOk()) {
                            enterMainactivity(mContext);
                        }
                    }));
        }
    }
}
