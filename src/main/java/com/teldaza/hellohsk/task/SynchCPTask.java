/*
 * Uploads the user's pending lesson-progress records for a course to the server on a background
 * thread and, when the server answers, replaces the local records with the server's copy.
 * doInBackground either uses the records given to the constructor or loads status-1 records from
 * CompleteProgressDBHelper. It packs them into a form post, parses the JSON reply, merges it into
 * the database and copies each returned total onto the matching lessons of the given course list.
 * It returns 1 on success and -1 on any failure, and onPostExecute uses that to decide whether to
 * broadcast a refresh and call showCP on the context, which must implement SyncProgress.
 */
package com.teldaza.hellohsk.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.teldaza.hellohsk.activity.frame.MyApplication;
import com.teldaza.hellohsk.db.CompleteProgressDBHelper;
import com.teldaza.hellohsk.pojo.CompleteProgress;
import com.teldaza.hellohsk.pojo.Course;
import com.teldaza.hellohsk.pojo.Lesson;
import com.teldaza.hellohsk.service.SyncProgress;
import com.teldaza.hellohsk.utils.ConfigUtil;
import com.teldaza.hellohsk.utils.Constants;
import com.teldaza.hellohsk.utils.StringUtil;
import com.teldaza.hellohsk.utils.Utils;
import com.teldaza.hellohsk.utils.logger.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SynchCPTask extends AsyncTask<CompleteProgress, Integer, Long> {

    private static final String TAG = "synchCPTask";
    private Context mContext;
    /**
     * When false, a successful sync changes data but onPostExecute neither broadcasts nor calls
     * showCP.
     */
    private boolean needShow;
    /**
     * Records to upload; when null it is filled from the database, and after a sync with server
     * records it is cleared and refilled in place, so a list passed in by the caller is modified.
     */
    private List<CompleteProgress> mRecords;
    /**
     * Taken from params[0] in doInBackground; when empty, totals are updated across every course
     * instead of one.
     */
    private String courseId;
    /**
     * Lessons of these courses receive server totals, and the same list is handed to showCP.
     */
    private List<Course> courses;

    public SynchCPTask(Context context, boolean _show,
            List<CompleteProgress> _records, List<Course> courses) {
        mContext = context;
        needShow = _show;
        mRecords = _records;
        this.courses = courses;
    }

    @Override
    protected Long doInBackground(CompleteProgress... params) {
        CompleteProgressDBHelper dbHelper = new CompleteProgressDBHelper(
                mContext);
        // Only the first parameter is read, so the task must be executed with at least one
        // CompleteProgress; its ids become the request's organizationID, courseID and optional
        // lessonID.
        CompleteProgress param = params[0];
        courseId = param.courseId;
        String uid = Utils.getUid(mContext);

        // 未传入记录时，从数据库查询当前用户状态为1的记录
        if (mRecords == null) {
            // Setting status and uid on the caller's object turns it into the query filter, and it
            // stays changed afterwards.
            param.status = 1;
            param.uid = uid;
            mRecords = dbHelper.queryList(param);
        }

        StringBuffer recordBuffer = new StringBuffer();
        // Each record becomes ",org|course|lesson|intro|words|phrase|practice"; for example two
        // records give ",o|c|l1|1|3|0|2,o|c|l2|1|0|0|0". Negative words or phrase counts are sent
        // as 0, and records with another status in a caller-supplied list are skipped.
        for (CompleteProgress pr : mRecords) {
            // 只上传状态为1的记录
            if (pr.status == 1) {
                recordBuffer.append(",").append(pr.orgId).append("|")
                        .append(pr.courseId).append("|").append(pr.lessonId)
                        .append("|").append(pr.intro).append("|")
                        .append(Math.max(pr.words, 0)).append("|")
                        .append(Math.max(pr.phrase, 0)).append("|")
                        .append(pr.practice);
            }
        }

        List<NameValuePair> postParams = new ArrayList<NameValuePair>();
        postParams.add(new BasicNameValuePair("organizationID", param.orgId));
        postParams.add(new BasicNameValuePair("courseID", param.courseId));
        if (!TextUtils.isEmpty(param.lessonId)) {
            postParams.add(new BasicNameValuePair("lessonID", param.lessonId));
        }
        final String email = MyApplication.getInstance().getEmail();
        final String productId = ConfigUtil.getString(mContext, 
                "PRODUCT_ID");
        postParams.add(new BasicNameValuePair("email", email));
        postParams.add(new BasicNameValuePair("productID", productId));
        // The apkey field is the MD5 of email, product id and a fixed suffix joined in that order.
        StringBuffer apkey = new StringBuffer(email);
        apkey.append(productId).append("YOUR_APKEY_SALT");
        postParams.add(new BasicNameValuePair("apkey", 
                Utils.encryptMD5(apkey.toString())));
        //去掉recordBuffer开头的,
        String recordString;
        // With no status-1 record the record field is sent empty, so the request still goes out
        // and can still bring down the server's records.
        if (recordBuffer.toString().length() == 0) {
            recordString = "";
        } else {
            recordString = recordBuffer.toString().substring(1);
        }
        postParams.add(new BasicNameValuePair("record", recordString));
        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpEntity httpEntity = new UrlEncodedFormEntity(postParams,
                    "utf-8");
            HttpPost httpPost = new HttpPost(
                    Constants.SERVER_URL + "app/api/lesson/progress");
            httpPost.setEntity(httpEntity);
            HttpParams hparams = httpClient.getParams();
            // The connection attempt is limited to 1000 ms.
            HttpConnectionParams.setConnectionTimeout(hparams, 1000);
            HttpResponse httpResponse = httpClient.execute(httpPost);
            // Any status other than 200 returns -1; a 408 is additionally logged.
            if(httpResponse.getStatusLine().getStatusCode()==200){
                String result = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
                Logger.e("synchCpTask", result+"");
                // A 200 with an empty body skips all parsing and still returns 1, leaving mRecords
                // unchanged.
                if (!TextUtils.isEmpty(result)) {
                    JSONObject jsonObject = new JSONObject(result);
                    // A missing Success, Results, Records or Uid key throws JSONException, which
                    // is caught below and yields -1.
                    boolean flag = jsonObject.getBoolean("Success");
                    if (flag) {
                        JSONArray recordArray = jsonObject
                                .getJSONObject("Results").getJSONArray("Records");
                        String returnUid = jsonObject.getJSONObject("Results")
                                .getString("Uid");
                        // An empty Records array leaves both mRecords and the database untouched
                        // but still counts as success.
                        if (recordArray != null && recordArray.length() > 0) {
    
                            mRecords.clear();
                            Map<String, CompleteProgress> newRecordsMap = new HashMap<String, CompleteProgress>();
                            for (int i = 0; i < recordArray.length(); i++) {
                                CompleteProgress record = new CompleteProgress();
                                JSONObject recordItem = recordArray.getJSONObject(i);
                                record.orgId = recordItem.getString("OrganizationID");
                                record.courseId = recordItem.getString("CourseID");
                                record.lessonId = recordItem.getString("LessonID");
                                record.intro = recordItem.getInt("Intro");
                                record.words = recordItem.getInt("Words");
                                record.phrase = recordItem.getInt("Phrase");
                                record.practice = recordItem.getInt("Practice");
                                record.total = recordItem.getInt("Total");
                                // Server records are stored with status 0, and since only status-1
                                // records are queried and uploaded, they are not sent back on the
                                // next run.
                                record.status = 0;
                                record.fromServer = true;
                                record.uid = returnUid;
    
                                // Keyed by lessonId, so if two returned records share a lesson
                                // only the later one reaches merge, while both stay in mRecords.
                                newRecordsMap.put(record.lessonId, record);
                                mRecords.add(record);
                            }
                            dbHelper.merge(newRecordsMap, returnUid);
                            // 合并完后，更新课程中各课的total信息
                            if (mRecords != null && mRecords.size() > 0) {
                                List<Lesson> courseLessons = null;
                                Course curCourse = null;
                                // With a courseId, only the course whose oid matches is updated
                                // and nothing happens if none matches; without one, every course's
                                // lessons are scanned.
                                if (!StringUtil.isEmpty(courseId)) {
                                    for (Course course : courses) {
                                        if (course.getOid().equals(courseId)) {
                                            curCourse = course;
                                            break;
                                        }
                                    }
                                    if (curCourse != null) {
                                        courseLessons = curCourse.getLessons();
                                        if (mRecords != null && mRecords.size() > 0) {
                                            int lessonCount = courseLessons.size();
                                            int recordCount = mRecords.size();
                                            // Each lesson takes the total of every record with its
                                            // id in turn, so with duplicates the last matching
                                            // record wins.
                                            for (int i = 0; i < lessonCount; i++) {
                                                String lessonId = courseLessons.get(i).getOid();
                                                for (int j = 0; j < recordCount; j++) {
                                                    CompleteProgress cp = mRecords.get(j);
                                                    if (lessonId.equals(cp.lessonId)) {
                                                        courseLessons.get(i).setTotal(cp.total);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    for (Course course : courses) {
                                        courseLessons = course.getLessons();
                                        if (mRecords != null && mRecords.size() > 0) {
                                            int lessonCount = courseLessons.size();
                                            int recordCount = mRecords.size();
                                            for (int i = 0; i < lessonCount; i++) {
                                                String lessonId = courseLessons.get(i).getOid();
                                                // Here the scan stops at the first record with the
                                                // lesson's id, so with duplicates the first matching
                                                // record wins.
                                                for (int j = 0; j < recordCount; j++) {
                                                    CompleteProgress cp = mRecords.get(j);
                                                    if (lessonId.equals(cp.lessonId)) {
                                                        courseLessons.get(i).setTotal(cp.total);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
    
                            newRecordsMap.clear();
                        }
                    } else {
                        // Success false logs the server's Message and returns -1 without touching
                        // records or the database.
                        Logger.e(TAG, jsonObject.getString("Message"));
                        return -1L;
                    }
                }
            } else {
                //408服务器连接超时
                if (httpResponse.getStatusLine().getStatusCode() == 408){
                    Logger.e(TAG, "同步答题记录时出现网络异常" +
                            "（httpResponse StatusCode——）"+
                            httpResponse.getStatusLine().getStatusCode());
                }
                return -1L;
            }
            return 1L;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit from the try, including the early returns, so the client's
            // connections are released each time.
            httpClient.getConnectionManager().shutdown();
        }
        
        return -1L;
    }

    @Override
    protected void onPostExecute(Long result) {
        super.onPostExecute(result);
        // -1 covers every failure path, so nothing is shown after a failed sync.
        if (result == -1L) // on failed
            return;
        // mRecords is also non-empty when the caller supplied records and the server returned
        // none, so the refresh can run without new server data.
        if (needShow && mRecords != null && mRecords.size() > 0) {
            try {
                // A local broadcast with flag 1 and an empty lessonId notifies listeners, then the
                // context is cast to SyncProgress; a ClassCastException or any error from showCP
                // is caught and logged.
                LocalBroadcastManager.getInstance(mContext)
                        .sendBroadcast(
                                new Intent("com.hs.courseselectfragment_studyrecord")
                                        .putExtra("flag", 1).putExtra(
                                                "lessonId", ""));
                ((SyncProgress) mContext).showCP(null, false, null, courses,
                        1);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e(TAG, "show practice progress failed!");
            }
        }
    }

}
