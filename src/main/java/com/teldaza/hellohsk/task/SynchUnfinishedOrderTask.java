/*
 * Re-checks locally stored payment orders for the current user with the server and applies
 * confirmed results to the user's balance and VIP state. doInBackground reads pending orders
 * through PaymentDBHelper, sends one request per order through NetWorkService and HttpUtils_2, and
 * deletes each order the server confirms. The result is 0 when there are no stored orders, 2 when
 * orders were checked, and 1 when VIP status held after a confirmed order; onPostExecute passes it
 * to the context, which must implement DealingAsynTaskResult.
 */
package com.teldaza.hellohsk.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.teldaza.hellohsk.activity.frame.MyApplication;
import com.teldaza.hellohsk.db.PaymentDBHelper;
import com.teldaza.hellohsk.interfaces.DealingAsynTaskResult;
import com.teldaza.hellohsk.pojo.PayMent;
import com.teldaza.hellohsk.pojo.PaymentResult;
import com.teldaza.hellohsk.pojo.PaymentResultBean;
import com.teldaza.hellohsk.service.NetWorkService;
import com.teldaza.hellohsk.utils.HttpUtils_2;
import com.teldaza.hellohsk.utils.UserInfoUtil;
import com.teldaza.hellohsk.utils.Utils;
import com.squareup.okhttp.Call;
import com.tendcloud.tenddata.TCAgent;

import java.util.List;

/**
 * 同步未完成的订单
 */
public class SynchUnfinishedOrderTask extends AsyncTask<String, Void, Long> {

    private Context mContext;

    public SynchUnfinishedOrderTask(Context context) {
        this.mContext = context;
    }

    @Override
    protected Long doInBackground(String... params) {
        PaymentDBHelper mHelper = new PaymentDBHelper(mContext);
        List<PayMent> paymentList = mHelper.getPaymentMsg(Utils
                .getUid(MyApplication.getInstance()));
        long result = 0;
        if(paymentList != null && paymentList.size() > 0){
            String userId = MyApplication.getInstance().getEmail();
            String productId = MyApplication.getInstance().getProductId();
            
            NetWorkService mService = new NetWorkService();
            // Becomes 2 as soon as any order exists, even if every request fails; once set to 1 it
            // is never lowered again.
            result = 2;
            for (PayMent payMent : paymentList) {
                Call call = mService.getCallTopaymentResult(payMent, userId,
                        productId,MyApplication.getInstance().getLanguage());
                PaymentResultBean bean = HttpUtils_2.getResult(PaymentResultBean.class,
                                call);
                if(bean != null && bean.isSuccess()){
                    PaymentResult paymentResult = bean.getResult();
                    // The balance string is parsed as a long and stored as the gold count.
                    UserInfoUtil.getInstance(mContext).setGoldNum(
                            Long.valueOf(paymentResult.getBalance()));
                    Log.d(SynchUnfinishedOrderTask.class.getName(),paymentResult.getRole() + "|endTime:" + paymentResult.getEndTime());
                    // Only a role containing "vip" in any letter case updates VIP data; an empty
                    // end time is stored as 0.
                    if(paymentResult.getRole() != null && paymentResult.getRole().toLowerCase().contains("vip")){
                        UserInfoUtil.getInstance(mContext).setVip(paymentResult.getRole(), 
                                TextUtils.isEmpty(paymentResult.getEndTime())?0:Long.valueOf(paymentResult.getEndTime()),
                                paymentResult.getBalance());
                        if(UserInfoUtil.getInstance(mContext).getVipStatusResult()){
                            result = 1;
                        }
                    }
                    // Only confirmed orders are deleted, so failed ones stay stored and are
                    // retried on the next run.
                    mHelper.deletePaymentMsgByOrderId(payMent.getOrderID(),payMent.getUserID(),"1");
                    TCAgent.onEvent(mContext,
    						"Purchase_succeeded",
    						payMent.getOrderID()+"|UID:"+payMent.getUserID());
                }
            }
        }
        return result;
    }
    
    /**
     * The second argument 1 is passed with the result code, and the context must implement
     * DealingAsynTaskResult or the cast fails.
     */
    @Override
    protected void onPostExecute(Long result) {
        ((DealingAsynTaskResult) mContext).postResult(result,1);
    }
}
