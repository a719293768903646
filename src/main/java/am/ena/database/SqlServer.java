/*
 * Connects the app to a SQL Server database over JDBC through the jTDS driver and runs every
 * exchange as an AsyncTask. The tasks download route tasks into the local database, upload meter
 * readings, pictures and new-subscriber QR records, validate the device, and load user
 * credentials. All tasks share one static connection that reconnect() closes and reopens. Results
 * reach the UI through the listener interfaces. setErrorListener and setTaskListener also replace
 * the context used for the download dialog and toast, and attach supplies the dialog context and
 * listener used by the settings and validation tasks. A failed upload starts a silent settings
 * reload.
 */
package am.ena.database;

import am.ena.model.ChildPictures;
import am.ena.model.MeterRecord;
import am.ena.model.NewSubRecord;
import am.ena.smartmeter.MyApp;
import am.ena.smartmeter.R;
import am.ena.utils.AppConfig;
import am.ena.utils.AppLog;
import am.ena.utils.Crypto;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.NetworkOnMainThreadException;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Listeners are read when a task calls back, not when it starts. showResult and DeviceValidateTask
 * call their listener without a null check, so register the listener before starting those tasks.
 */
public class SqlServer {
    private static final String TAG = "SqlServer";
    /**
     * A single connection shared by every instance and task. openConnection and reconnect reassign
     * it, and each task copies it into its own taskConnection so it can close it later in
     * onPostExecute.
     */
    private static Connection connection;
    private Context context, dialogContext;
    /**
     * Set to 1 after a successful close, 2 when connected with the SQL login from settings, and 3
     * when connected with stored user credentials. SettingsLoadTask skips all network work when
     * this is 3.
     */
    private int connectionState = 1;
    private FailureListener failureListener;
    private StatusListener statusListener;
    private ErrorListener errorListener;
    private TaskListener taskListener;
    private ConnectionListener connectionListener;

    public SqlServer(Context context) {
        AppLog.error(TAG, "Server starting");
        this.context = context;
    }

    /**
     * Writes the new status into the Tasks row with ID taskId, then maps the transition to a
     * listener code. A 2 to 3 change gives 1 and a 3 to 4 change keeps the default 2. Any other
     * pair gives -1; for example, updateStatus(3, 3, ...) reports -1. Both listeners are called
     * only when the update changed at least one row, so an unknown taskId only logs.
     */
    private void updateStatus(int status, int oldStatus, int taskId, int size, int position) {
        AppLog.error(TAG, "update Status");
        int requestedStatus = 2;
        // This put stages the value for the update call that follows. The pair must stay together,
        // because the update writes whatever has been put before it.
        MyApp.database.putInt("Status", status);
        if (MyApp.database.update("Tasks", "ID", String.valueOf(taskId)) > 0) {
            if (status == 3 && oldStatus == 2)
                requestedStatus = 1;
            else if (status != 4 || oldStatus != 3)
                requestedStatus = -1;
            if (statusListener != null)
                statusListener.onStatusUpdated(requestedStatus, size, position);
            if (taskListener != null)
                taskListener.onTaskUpdated(status, oldStatus, taskId);
        } else {
            AppLog.error(TAG, "Update Database updateStatus fail");
        }
    }

    /**
     * The stored context is used by GetMarshrutListTask for its progress dialog and its error
     * toast.
     */
    private void setContext(Context context) {
        this.context = context;
    }

    /**
     * Runs on the thread pool executor, so it runs alongside other tasks and does not queue behind
     * them. When silent is true, the result is not passed to onConnectionChecked. Failed uploads
     * use this to refresh credentials without telling the UI.
     */
    private void loadSettings(boolean silent) {
        new SettingsLoadTask(silent).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The public form is not silent, so the result reaches connectionListener.onConnectionChecked.
     */
    public void loadSettings() {
        loadSettings(false);
    }

    /**
     * Clears the shared field first, so any failure returns null. Driver loading and connection
     * errors are logged and never thrown. The server address and database name come from settings,
     * and the login is whatever pair the caller passes.
     */
    private Connection openConnection(String user, String pass) {
        AppLog.error(TAG, "Server connecting");
        // Strict mode is lifted for the calling thread only, so a network call made on that thread
        // is not rejected by the thread policy.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        connection = null;
        try {
            // Loading the driver class registers it with DriverManager. Without this step,
            // getConnection would find no driver for the jdbc:jtds URL.
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            String connectionUrl = String.format("jdbc:jtds:sqlserver://%s;databaseName=%s;user=%s;password=%s;",
                    MyApp.settings.getSqlServer(), MyApp.settings.getSqlDatabase(), user, pass);
            connection = DriverManager.getConnection(connectionUrl);
        } catch (Exception e) {
            AppLog.error(TAG, "Error " + e.getMessage());
        }
        return connection;
    }

    /**
     * Calls dbo.SetDownloadState with the user, device code, debug flag and current time, and
     * treats a return code of 0 as success. It begins with reconnect(), which closes whatever
     * connection the caller was holding, so callers must read the connection field again
     * afterwards. Exceptions are printed and give false.
     */
    private boolean setDownloadState(String user, String deviceCode) {
        boolean result = false;
        try {
            CallableStatement statement;
            if (reconnect()) {
                statement = connection.prepareCall("{?=call dbo.SetDownloadState(?, ?, ?, ?)}");
                statement.registerOutParameter(1, Types.INTEGER);
                statement.setString(2, user);
                statement.setString(3, deviceCode);
                statement.setBoolean(4, AppConfig.debug);
                statement.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
                statement.execute();
                int nResult = statement.getInt(1);
                statement.close();
                result = nResult == 0;
            } else {
                notifyFailure();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Always reports code 1. It runs on the calling thread, which for every task here is the
     * background thread of doInBackground.
     */
    private void notifyFailure() {
        if (failureListener != null)
            failureListener.onFailure(1);
    }

    /**
     * Always closes first and then picks a login. With stored credentials it uses the username and
     * password and sets state 3. Otherwise it uses the configured SQL login and sets state 2. If
     * opening fails, it returns false and the state stays at the 1 set by closeConnection.
     */
    private boolean reconnect() {
        closeConnection();
        if (MyApp.settings.hasCredentials()) {
            AppLog.error(TAG, "sql connecting full");
            connection = openConnection(MyApp.settings.getUsername(), MyApp.settings.getPassword());
            if (connection != null) {
                connectionState = 3;
                return true;
            }
        } else {
            AppLog.error(TAG, "sql connecting partial");
            connection = openConnection(MyApp.settings.getSqlUser(), MyApp.settings.getSqlPassword());
            if (connection != null) {
                connectionState = 2;
                return true;
            }
        }
        return false;
    }

    /**
     * The state drops to 1 only when close succeeds or there is nothing to close; if close throws,
     * the old state is kept. The field itself is not cleared here, and openConnection clears it
     * instead.
     */
    private void closeConnection() {
        try {
            if (connection != null)
                connection.close();
            connectionState = 1;
        } catch (SQLException e) {
            e.printStackTrace();
            AppLog.error(TAG, "Error");
        }
    }

    /**
     * Counts NewSub rows with status 0 and status 1 and reports them under code 3. For example, 2
     * rows at 0 and 5 at 1 give onStatusUpdated(3, 2, 5).
     */
    private void updateNewStatus() {
        AppLog.error(TAG, "update new status");
        int unfinished = MyApp.database.queryInt("SELECT COUNT(*) FROM NewSub WHERE status = 0");
        int finished = MyApp.database.queryInt("SELECT COUNT(*) FROM NewSub WHERE status = 1");
        if (statusListener != null)
            statusListener.onStatusUpdated(3, unfinished, finished);
    }

    /**
     * The task receives the IMEI as its login and the server address as its deviceCode, and it
     * works on a copy of the list from getTaskActions. execute() uses the default serial executor,
     * unlike the download, validation and settings tasks.
     */
    public void sendIndications() {
        AppLog.error(TAG, "spSendIndications");
        new SendIndicationsTask(MyApp.settings.getImei(), MyApp.settings.getServerAddress(), MyApp.database.getTaskActions()).execute(new String[0]);
    }

    public void setStatusListener(StatusListener listener) {
        this.statusListener = listener;
    }

    /**
     * The listener is cast to Context and becomes the dialog and toast context, so it must also be
     * a Context or the cast throws.
     */
    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
        setContext((Context) listener);
    }

    public void setFailureListener(FailureListener listener) {
        this.failureListener = listener;
    }

    /**
     * dialogContext hosts the settings and validation dialogs, and connectionListener receives
     * their results. Both tasks call this listener without a null check.
     */
    public void attach(ConnectionListener listener, Context context) {
        this.dialogContext = context;
        this.connectionListener = listener;
    }

    /**
     * Like setErrorListener, the cast requires the listener to be a Context, and it replaces the
     * context used by the download task.
     */
    public void setTaskListener(TaskListener listener) {
        taskListener = listener;
        setContext((Context) listener);
    }

    /**
     * Runs GetUserDeviceStatus on the thread pool, and the outcome arrives at
     * connectionListener.onDeviceValidated.
     */
    public void validateDevice(String login, String deviceCode) {
        new DeviceValidateTask(login, deviceCode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Uses the same IMEI and server address arguments as sendIndications, over the pictures
     * returned by getSyncChildPictures.
     */
    public void sendPictures() {
        AppLog.error(TAG, "spSendPictures");
        new SendPicturesTask(MyApp.settings.getImei(), MyApp.settings.getServerAddress(), MyApp.database.getSyncChildPictures()).execute(new String[0]);
    }

    /**
     * Downloads route rows into the local Tasks table, and the outcome arrives as an ErrorListener
     * code or a toast.
     */
    public void getMarshrutList(String login, String deviceCode) {
        AppLog.error(TAG, "spGetMarshrutList");
        new GetMarshrutListTask(login, deviceCode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Uploads the NewSub records from getSyncNewSubs, reporting progress through updateNewStatus.
     */
    public void sendNewSubs() {
        AppLog.error(TAG, "spSendNewSub");
        new SendNewSubTask(MyApp.settings.getImei(), MyApp.settings.getServerAddress(), MyApp.database.getSyncNewSubs()).execute(new String[0]);
    }

    /**
     * onConnectionChecked receives the SettingsLoadTask result. onDeviceValidated receives the
     * stored procedure's return code, or -1 when connecting or the call fails.
     */
    public interface ConnectionListener {
        void onConnectionChecked(boolean result);

        void onDeviceValidated(int result);
    }

    /**
     * Receives 10031 after a complete, server-marked download, 10033 when the server had no rows,
     * and 10032 when rows were downloaded but the server marking failed.
     */
    public interface ErrorListener {
        void onError(int code);
    }

    /**
     * Called with code 1 whenever reconnect() fails inside a task.
     */
    public interface FailureListener {
        void onFailure(int code);
    }

    /**
     * code is 1, 2 or -1 from updateStatus, with the list size and position, or 3 from
     * updateNewStatus, with the unfinished and finished counts.
     */
    public interface StatusListener {
        void onStatusUpdated(int code, int aCount, int bCount);
    }

    /**
     * Receives the same status pair that updateStatus just wrote, for the Tasks row taskId.
     */
    public interface TaskListener {
        void onTaskUpdated(int status, int oldStatus, int taskId);
    }


    /**
     * Downloads the device's route. It first asks the server how many rows to expect, then inserts
     * each returned row into Tasks and keeps the new IDs. The server is told the download happened
     * only when the counts match, and the local rows are deleted otherwise. A progress dialog
     * stays up for at least about three seconds.
     */
    private class GetMarshrutListTask extends AsyncTask<String, String, Boolean> {
        final String login;
        final String deviceCode;
        /**
         * IDs of the Tasks rows inserted by this run. They are the only rows deleteTaskIds
         * removes, so earlier downloads stay untouched.
         */
        List<String> taskIds;
        CallableStatement statement;
        Connection taskConnection;
        ProgressDialog progressDialog;
        Timer timer;
        /**
         * Increased once per second on the UI thread by the timer started in onPreExecute. The
         * dismiss logic compares it against 2.
         */
        int waitSeconds = 0;
        /**
         * The last three flags are recomputed in onPostExecute and choose the message that
         * showResult delivers.
         */
        boolean hasRows = false, hasError, succeeded, noTasks, downloadStateSet;
        int rowCount = 0;
        /**
         * Holds the Cnt column of the last row from GetDeviceMarshrutCount, and stays 0 when that
         * call returns no rows.
         */
        int expectedCount = 0;

        GetMarshrutListTask(String login, String deviceCode) {
            AppLog.error(TAG, "getSqldate ***");
            this.login = login;
            this.deviceCode = deviceCode;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            AppLog.error("server sql", "start");
            try {
                // reconnect() replaces the shared connection, so the copy taken here is the one
                // that onPostExecute will close.
                if (reconnect()) {
                    taskConnection = connection;
                    // Each inserted row is stamped with the local download time in this pattern.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    taskIds = new ArrayList<>();
                    ResultSet marshrutResults;
                    // The count is read from the result set column Cnt. The registered return
                    // value in parameter 1 is never read.
                    statement = connection.prepareCall("{?=call dbo.GetDeviceMarshrutCount(?, ?, ?)}");
                    statement.registerOutParameter(1, Types.INTEGER);
                    statement.setString(2, login);
                    statement.setString(3, deviceCode);
                    statement.setBoolean(4, AppConfig.debug);
                    statement.execute();
                    ResultSet results = statement.getResultSet();
                    while (results.next()) {
                        expectedCount = results.getInt("Cnt");
                    }
                    statement.close();
                    statement = connection.prepareCall("{?=call dbo.GetDeviceMarshrut(?, ?, ?)}");
                    statement.registerOutParameter(1, Types.INTEGER);
                    statement.setString(2, login);
                    statement.setString(3, deviceCode);
                    statement.setBoolean(4, AppConfig.debug);
                    statement.execute();
                    marshrutResults = statement.getResultSet();
                    // Each result row becomes one Tasks row by copying columns by name. Status is
                    // forced to 1, which is below the 2 to 3 and 3 to 4 transitions that
                    // updateStatus later reports.
                    while (marshrutResults.next()) {
                        MyApp.database.putString("Meter_id", marshrutResults.getString("Meter_id"));
                        MyApp.database.putString("AddressFull", marshrutResults.getString("AddressFull"));
                        MyApp.database.putString("FullName", marshrutResults.getString("FullName"));
                        MyApp.database.putString("DateTime", format.format(Calendar.getInstance().getTime()));
                        MyApp.database.putInt("MeterReadCount", marshrutResults.getInt("MeterReadCount"));
                        MyApp.database.putString("MeterType", marshrutResults.getString("MeterType"));
                        MyApp.database.putString("Hamar", marshrutResults.getString("Hamar"));
                        MyApp.database.putInt("BeforeDot", marshrutResults.getInt("BeforeDot"));
                        MyApp.database.putInt("AfterDot", marshrutResults.getInt("AfterDot"));
                        MyApp.database.putInt("Marshrut_Id", marshrutResults.getInt("Marshrut_Id"));
                        MyApp.database.putString("MarshrutName", marshrutResults.getString("MarshrutName"));
                        MyApp.database.putString("CucC1", marshrutResults.getString("CucC1"));
                        MyApp.database.putString("CucC2", marshrutResults.getString("CucC2"));
                        MyApp.database.putString("CucG1", marshrutResults.getString("CucG1"));
                        MyApp.database.putString("CucG2", marshrutResults.getString("CucG2"));
                        MyApp.database.putString("CaxsC1", marshrutResults.getString("CaxsC1"));
                        MyApp.database.putString("CaxsC2", marshrutResults.getString("CaxsC2"));
                        MyApp.database.putString("CaxsG1", marshrutResults.getString("CaxsG1"));
                        MyApp.database.putString("CaxsG2", marshrutResults.getString("CaxsG2"));
                        MyApp.database.putInt("Gorc", marshrutResults.getInt("Gorc"));
                        MyApp.database.putInt("OrderMarshrut", marshrutResults.getInt("OrderMarshrut"));
                        MyApp.database.putInt("ChangePer", marshrutResults.getInt("ChangePer"));
                        MyApp.database.putInt("Status", 1);
                        MyApp.database.putInt("WhatDo", marshrutResults.getInt("WhatDo"));
                        MyApp.database.putInt("OrderMeter", marshrutResults.getInt("OrderMeter"));
                        MyApp.database.putInt("IsOnlyPict", marshrutResults.getInt("IsOnlyPict"));

                        hasRows = true;
                        // insert returns the new row's ID, which is recorded so the row can be
                        // rolled back.
                        int taskId = MyApp.database.insert("Tasks");
                        taskIds.add(String.valueOf(taskId));

                        rowCount += 1;
                        // The dialog title carries the running count; for example, after the fifth
                        // row it ends in 5.
                        publishProgress("Ներբեռնում - " + rowCount);
                    }
                    statement.close();
                    // the download is marked on the server here, off the UI thread
                    if (hasRows && rowCount == expectedCount) {
                        downloadStateSet = setDownloadState(login, deviceCode);
                        // setDownloadState reconnected and closed the previous connection, so the
                        // copy is refreshed to the new one that still needs closing.
                        taskConnection = connection;
                    }
                } else {
                    notifyFailure();
                    return false;
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.error(TAG, e.getMessage());
                // The exception message becomes the dialog title. The return of false then makes
                // showResult pick the toast.
                publishProgress(e.getMessage());
                return false;
            }
        }

        /**
         * Chooses the outcome. Rows that don't match expectedCount are deleted and the result is
         * treated as failed. For example, 5 expected, 5 inserted and the server marked gives
         * succeeded and 10031. 0 expected and 0 rows gives noTasks and 10033. 5 inserted but
         * marking failed deletes the rows, leaves every flag false and gives 10032.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            hasError = false;
            noTasks = false;
            succeeded = false;

            // an incomplete download is rolled back
            if (rowCount != expectedCount) {
                deleteTaskIds();
                result = false;
            }

            if (result) {
                if (hasRows) {
                    if (downloadStateSet) {
                        succeeded = true;
                    } else {
                        // Rows the server has not recorded as downloaded are removed, so local
                        // Tasks never hold an unmarked download.
                        deleteTaskIds();
                    }
                } else {
                    noTasks = true;
                }
            } else {
                hasError = true;
            }

            // The result is delivered before the statement and connection are closed. Closing runs
            // on the main thread, which is why NetworkOnMainThreadException is caught with
            // SQLException.
            waitThenFinish();
            try {
                if (statement != null) {
                    statement.close();
                }
                if (taskConnection != null) {
                    taskConnection.close();
                }
            } catch (SQLException | NetworkOnMainThreadException e) {
                e.printStackTrace();
            }
        }

        // keeps the progress dialog visible for at least a few seconds
        void waitThenFinish() {
            if (progressDialog != null && progressDialog.isShowing()) {
                final Handler handler = new Handler();
                final Timer timer2 = new Timer();
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            public void run() {
                                // waitSeconds counts from onPreExecute. After a ten-second
                                // download the first tick passes at once, while after a one-second
                                // download the dialog stays until the counter reaches 3.
                                if (waitSeconds > 2) {
                                    progressDialog.dismiss();
                                    timer.cancel();
                                    timer2.cancel();
                                    showResult();
                                }
                            }
                        });
                    }
                };
                timer2.schedule(timerTask, 0, 1000);
            } else {
                showResult();
            }
        }

        /**
         * Only the first value is used, and nothing happens without both a context and a dialog.
         */
        public void updateTitle(String... values) {
            if (context != null && progressDialog != null) {
                progressDialog.setTitle(values[0]);
            }
        }

        @Override
        public void onProgressUpdate(String... values) {
            updateTitle(values);
        }

        /**
         * The checks run in order: success, then no tasks, then no error, which is the rolled-back
         * marking case. The toast is used only when hasError is set and a context exists.
         * errorListener must be registered, since the first three branches call it directly.
         */
        void showResult() {
            if (succeeded) {
                errorListener.onError(10031);
            } else if (noTasks) {
                errorListener.onError(10033);
            } else if (!hasError) {
                errorListener.onError(10032);
            } else if (context != null) {
                Toast.makeText(context, "Ծրագրում սխալ է տեղի ունեցել։" +
                        "\r\n" + "Փորձեք նորից", Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Joins the recorded IDs with a comma and a space; for example, 12, 13 and 14 become one
         * string listing all three for deleteByIds.
         */
        void deleteTaskIds() {
            String ids = TextUtils.join(", ", taskIds.toArray(new String[]{}));
            MyApp.database.deleteByIds("Tasks", ids);
        }

        /**
         * Starts the one-second counter before any work begins, so the minimum dialog time covers
         * the whole download.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The Handler is created on the UI thread, so every increment of waitSeconds runs
            // there and is read there by the dismiss check.
            final Handler handler = new Handler();
            timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            waitSeconds++;
                        }
                    });
                }
            };
            timer.schedule(timerTask, 0, 1000);

            if (context != null) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setTitle("Ներբեռնում - " + rowCount);
                progressDialog.setMessage("Խնդրում ենք սպասել...");
                progressDialog.setCancelable(false);

                // The window attributes are set before show(), placing the dialog at the bottom
                // with the app's dialog animation.
                if (progressDialog.getWindow() != null) {
                    WindowManager.LayoutParams lp = progressDialog.getWindow().getAttributes();
                    lp.gravity = Gravity.BOTTOM;
                    lp.windowAnimations = R.style.StartDialogAnimationT;
                }
                progressDialog.show();
            }
        }
    }

    /**
     * Uploads meter readings one record at a time through dbo.SetCucmunq. A return code of 0 sets
     * the record's Action row to Status 3 and publishes its ID, which updateStatus applies to
     * Tasks. The raw AsyncTask overrides only cast their arguments and hand off to the typed
     * methods. Any false result starts a silent settings reload, and MyApp.sending is cleared at
     * the end.
     */
    private class SendIndicationsTask extends AsyncTask {
        final String login;
        private final String deviceCode;
        final List<MeterRecord> indications;
        CallableStatement statement;
        Connection taskConnection;
        String errorMessage;
        /**
         * The loop position, also passed to updateStatus as the position of a progress update.
         */
        int index;

        SendIndicationsTask(String login, String deviceCode, ArrayList<MeterRecord> record) {
            AppLog.error(TAG, "sql send indication doInBackground array size  = " + record.size());
            // The records are copied into a list owned by this task before the loop reads them.
            indications = new ArrayList<>();
            indications.addAll(record);
            this.login = login;
            this.deviceCode = deviceCode;
        }


        protected Boolean sendIndications(String... strings) {
            AppLog.error(TAG, "sql send indication doInBackground");
            try {
                if (reconnect()) {
                    taskConnection = connection;
                    // Returning false here sends onPostExecute down the failure path, so an empty
                    // list also triggers the silent settings reload.
                    if (indications.size() == 0) {
                        // -1000 marks an empty list
                        publishProgress(new Integer[]{-1000});
                        return false;
                    }
                    // getDateTime must match this pattern, including milliseconds. A parse error
                    // throws out of the loop, ending the task with false after the earlier records
                    // were already sent.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
                    for (index = 0; index != indications.size(); index++) {
                        int nResult;
                        MeterRecord indication = indications.get(index);
                        // A new call is prepared for every record. Parameter 1 is the return code,
                        // and parameters 2 to 23 follow the order the procedure expects.
                        statement = connection.prepareCall("{?=call dbo.SetCucmunq(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");
                        statement.registerOutParameter(1, Types.INTEGER);
                        statement.setString(2, login);
                        statement.setString(3, deviceCode);
                        statement.setBoolean(4, AppConfig.debug);
                        statement.setInt(5, indication.getRouteId());
                        statement.setString(6, indication.getUuid());
                        statement.setString(7, indication.getMeterId());
                        statement.setTimestamp(8, new java.sql.Timestamp(format.parse(indication.getDateTime()).getTime()));
                        statement.setInt(9, indication.getActionType());
                        statement.setInt(10, indication.getTaskType());
                        statement.setInt(11, indication.getReadCount());
                        // Each of the eight readings is sent as a NUMERIC NULL when absent and as
                        // a double otherwise.
                        if (indication.getIndication1() == null)
                            statement.setNull(12, Types.NUMERIC);
                        else
                            statement.setDouble(12, indication.getIndication1());
                        if (indication.getIndication2() == null)
                            statement.setNull(13, Types.NUMERIC);
                        else
                            statement.setDouble(13, indication.getIndication2());
                        if (indication.getIndication3() == null)
                            statement.setNull(14, Types.NUMERIC);
                        else
                            statement.setDouble(14, indication.getIndication3());
                        if (indication.getIndication4() == null)
                            statement.setNull(15, Types.NUMERIC);
                        else
                            statement.setDouble(15, indication.getIndication4());
                        if (indication.getIndication5() == null)
                            statement.setNull(16, Types.NUMERIC);
                        else
                            statement.setDouble(16, indication.getIndication5());
                        if (indication.getIndication6() == null)
                            statement.setNull(17, Types.NUMERIC);
                        else
                            statement.setDouble(17, indication.getIndication6());
                        if (indication.getIndication7() == null)
                            statement.setNull(18, Types.NUMERIC);
                        else
                            statement.setDouble(18, indication.getIndication7());
                        if (indication.getIndication8() == null)
                            statement.setNull(19, Types.NUMERIC);
                        else
                            statement.setDouble(19, indication.getIndication8());
                        statement.setInt(20, indication.getRetryNumber());
                        statement.setString(21, indication.getComment());
                        statement.setBoolean(22, indication.isOnlyPict());
                        statement.setString(23, indication.getSerial());
                        statement.execute();
                        nResult = statement.getInt(1);
                        AppLog.error(TAG, "nResult  = " + nResult);
                        // Only return code 0 updates the local rows and reports progress. Any
                        // other code leaves the Action row unchanged and moves on to the next
                        // record.
                        if (nResult == 0) {
                            MyApp.database.putInt("Status", 3);
                            MyApp.database.update("Action", "ID", String.valueOf(indication.getActionId()));
                            // The Action update uses getActionId, but the published value is
                            // getId, which onIndicationProgress passes to updateStatus as the
                            // Tasks ID.
                            publishProgress(new Integer[]{indication.getId()});
                        }
                        statement.close();
                    }

                } else {
                    notifyFailure();
                    return false;
                }

                return true;
            } catch (Exception e) {
                e.printStackTrace();
                errorMessage = e.getMessage();
                AppLog.error(TAG, errorMessage);
                return false;
            }
        }

        /**
         * A false result comes from a connection failure, an empty list or an exception, and in
         * each case a silent settings reload follows. The statement and connection are closed, and
         * MyApp.sending is cleared on every path.
         */
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (!result) {
                AppLog.error(TAG, "sendIndication failed");
                loadSettings(true);
            }
            try {
                if (statement != null) {
                    statement.close();
                }
                if (taskConnection != null) {
                    taskConnection.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            MyApp.sending = false;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute(new String[0]) passes that String[] as the varargs array itself, so this
            // cast succeeds.
            return sendIndications((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onPostExecute((Boolean) result);
        }

        @Override
        public void onProgressUpdate(Object[] values) {
            // publishProgress receives an Integer[] as its array, so the cast back to Integer[]
            // holds.
            onIndicationProgress((Integer[]) values);
        }

        /**
         * For the -1000 marker, the IDs returned by resetTaskStatus(3, 2) each get updateStatus(3,
         * 2), reporting code 1 with their position i. Otherwise a single record ID is reported
         * with the loop's current index.
         */
        public void onIndicationProgress(Integer... values) {
            if (values[0] == -1000) {
                ArrayList<Integer> taskIds = MyApp.database.resetTaskStatus(3, 2);
                for (int i = 0; i != taskIds.size(); i++)
                    updateStatus(3, 2, taskIds.get(i), indications.size(), i);
            } else {
                AppLog.error(TAG, "sendSqlIndications onProgressUpdate - " + values[0]);
                updateStatus(3, 2, values[0], indications.size(), index);
            }
        }

    }


    /**
     * Uploads new-subscriber records through dbo.SetMeterQRCode, with an optional photo. A return
     * code of 0 sets the NewSub row's status to 1 and refreshes the counts through
     * updateNewStatus. Unlike the other uploads, an empty list simply runs no iterations and
     * returns true.
     */
    @SuppressWarnings("all")
    private class SendNewSubTask extends AsyncTask {
        final String login;
        final String deviceCode;
        final List<NewSubRecord> subs;
        CallableStatement statement;
        Connection taskConnection;
        String errorMessage;
        /**
         * Dates stored on the records must match this pattern, or the parse throws and the task
         * ends with false.
         */
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        int index;

        SendNewSubTask(String login, String deviceCode, ArrayList<NewSubRecord> current) {
            subs = new ArrayList<>();
            subs.addAll(current);
            this.login = login;
            this.deviceCode = deviceCode;
        }

        protected Boolean sendNewSubs(String... strings) {
            AppLog.error(TAG, "sendNewSub starting");
            try {
                if (reconnect()) {
                    taskConnection = connection;
                    for (index = 0; index != subs.size(); index++) {
                        NewSubRecord indication = subs.get(index);
                        statement = connection.prepareCall("{?=call dbo.SetMeterQRCode(?, ?, ?, ?, ?, ?, ?, ?)}");
                        statement.registerOutParameter(1, Types.INTEGER);
                        statement.setString(2, login);
                        statement.setString(3, deviceCode);
                        statement.setBoolean(4, AppConfig.debug);
                        statement.setString(5, indication.getQrCode());
                        statement.setString(6, indication.getMeterNumber());
                        statement.setTimestamp(7, new java.sql.Timestamp(dateFormat.parse(indication.getDateTime()).getTime()));
                        // A missing photo is sent as a VARBINARY NULL. Otherwise the whole byte
                        // array is streamed with its exact length.
                        if (indication.getPhoto() == null)
                            statement.setNull(8, Types.VARBINARY);
                        else
                            statement.setBinaryStream(8, new ByteArrayInputStream(indication.getPhoto(), 0, indication.getPhoto().length), indication.getPhoto().length);
                        statement.setString(9, indication.getComment());
                        statement.execute();
                        if (statement.getInt(1) == 0) {
                            // Setting status to 1 moves the record from the unfinished count to
                            // the finished count in updateNewStatus.
                            MyApp.database.putInt("status", 1);
                            MyApp.database.update("NewSub", "ID", String.valueOf(indication.getId()));
                            publishProgress(new Integer[]{indication.getId()});
                        }
                        statement.close();
                    }
                    AppLog.error(TAG, "sendNewSub ending");

                } else {
                    notifyFailure();
                    return false;
                }

                return true;
            } catch (Exception e) {
                e.printStackTrace();
                errorMessage = e.getMessage();
                AppLog.error(TAG, errorMessage);
                return false;
            }
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (!result) {
                AppLog.error(TAG, "sendNewSub failed");
                loadSettings(true);
            }
            try {
                if (statement != null) {
                    statement.close();
                }
                if (taskConnection != null) {
                    taskConnection.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            MyApp.sending = false;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return sendNewSubs((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onPostExecute((Boolean) result);
        }

        @Override
        public void onProgressUpdate(Object[] values) {
            onNewSubProgress((Integer[]) values);
        }

        /**
         * The published ID is ignored, because both counts are recomputed from the local table
         * each time.
         */
        public void onNewSubProgress(Integer... values) {
            updateNewStatus();
        }

    }


    /**
     * Uploads up to eight images per ChildPictures record through dbo.SetCucmunqPict. A return
     * code of 0 sets the Action row to Status 4 and reports the record through updateStatus(4, 3),
     * which gives listener code 2. Empty lists and failures follow the same path as
     * SendIndicationsTask.
     */
    @SuppressWarnings("all")
    private class SendPicturesTask extends AsyncTask {
        int index;
        final String login;
        final String deviceCode;
        CallableStatement statement;
        Connection taskConnection;
        String errorMessage;
        final List<ChildPictures> pictures;

        SendPicturesTask(String login, String deviceCode, ArrayList<ChildPictures> child) {
            pictures = new ArrayList<>();
            pictures.addAll(child);
            this.login = login;
            this.deviceCode = deviceCode;
        }

        protected Boolean sendPictures(String... strings) {
            AppLog.error(TAG, "sendSqlPics starting");
            try {
                if (reconnect()) {
                    taskConnection = connection;
                    // As with readings, the empty case returns false, so onPostExecute also starts
                    // the silent settings reload.
                    if (pictures.size() == 0) {
                        // -1000 marks an empty list
                        publishProgress(new Integer[]{-1000});
                        return false;
                    }
                    for (index = 0; index != pictures.size(); index++) {
                        ChildPictures picture = pictures.get(index);
                        statement = connection.prepareCall("{?=call dbo.SetCucmunqPict(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");
                        statement.registerOutParameter(1, Types.INTEGER);
                        statement.setString(2, login);
                        statement.setString(3, deviceCode);
                        statement.setBoolean(4, AppConfig.debug);
                        statement.setString(5, picture.getCode());
                        // The same null-or-stream rule applies to each of the eight image slots,
                        // in parameters 6 to 13.
                        if (picture.getPicture1() == null)
                            statement.setNull(6, Types.VARBINARY);
                        else
                            statement.setBinaryStream(6, new ByteArrayInputStream(picture.getPicture1(), 0, picture.getPicture1().length), picture.getPicture1().length);
                        if (picture.getPicture2() == null)
                            statement.setNull(7, Types.VARBINARY);
                        else
                            statement.setBinaryStream(7, new ByteArrayInputStream(picture.getPicture2(), 0, picture.getPicture2().length), picture.getPicture2().length);
                        if (picture.getPicture3() == null)
                            statement.setNull(8, Types.VARBINARY);
                        else
                            statement.setBinaryStream(8, new ByteArrayInputStream(picture.getPicture3(), 0, picture.getPicture3().length), picture.getPicture3().length);
                        if (picture.getPicture4() == null)
                            statement.setNull(9, Types.VARBINARY);
                        else
                            statement.setBinaryStream(9, new ByteArrayInputStream(picture.getPicture4(), 0, picture.getPicture4().length), picture.getPicture4().length);
                        if (picture.getPicture5() == null)
                            statement.setNull(10, Types.VARBINARY);
                        else
                            statement.setBinaryStream(10, new ByteArrayInputStream(picture.getPicture5(), 0, picture.getPicture5().length), picture.getPicture5().length);
                        if (picture.getPicture6() == null)
                            statement.setNull(11, Types.VARBINARY);
                        else
                            statement.setBinaryStream(11, new ByteArrayInputStream(picture.getPicture6(), 0, picture.getPicture6().length), picture.getPicture6().length);
                        if (picture.getPicture7() == null)
                            statement.setNull(12, Types.VARBINARY);
                        else
                            statement.setBinaryStream(12, new ByteArrayInputStream(picture.getPicture7(), 0, picture.getPicture7().length), picture.getPicture7().length);
                        if (picture.getPicture8() == null)
                            statement.setNull(13, Types.VARBINARY);
                        else
                            statement.setBinaryStream(13, new ByteArrayInputStream(picture.getPicture8(), 0, picture.getPicture8().length), picture.getPicture8().length);
                        statement.execute();
                        // Only return code 0 moves the Action row to Status 4. Other codes leave
                        // the row unchanged.
                        if (statement.getInt(1) == 0) {
                            MyApp.database.putInt("Status", 4);
                            MyApp.database.update("Action", "ID", String.valueOf(picture.getActionId()));
                            publishProgress(new Integer[]{picture.getId()});
                        }
                        statement.close();
                    }
                    AppLog.error(TAG, "sendSqlPics ending");

                } else {
                    notifyFailure();
                    return false;
                }

                return true;
            } catch (Exception e) {
                e.printStackTrace();
                errorMessage = e.getMessage();
                AppLog.error(TAG, errorMessage);
                return false;
            }
        }

        /**
         * Closes the statement and snapshot connection on the main thread, then clears
         * MyApp.sending whatever the result.
         */
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (!result) {
                AppLog.error(TAG, "sendPictures failed");
                loadSettings(true);
            }
            try {
                if (statement != null) {
                    statement.close();
                }
                if (taskConnection != null) {
                    taskConnection.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            MyApp.sending = false;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return sendPictures((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onPostExecute((Boolean) result);
        }

        @Override
        public void onProgressUpdate(Object[] values) {
            onPictureProgress((Integer[]) values);
        }

        /**
         * For the -1000 marker, the IDs returned by resetTaskStatus(4, 3) each get updateStatus(4,
         * 3) with their position i. Otherwise the published record ID is reported at the current
         * index.
         */
        public void onPictureProgress(Integer... values) {
            if (values[0] == -1000) {
                AppLog.error(TAG, "correct base");
                ArrayList<Integer> taskIds = MyApp.database.resetTaskStatus(4, 3);
                for (int i = 0; i != taskIds.size(); i++)
                    updateStatus(4, 3, taskIds.get(i), pictures.size(), i);
            } else {
                updateStatus(4, 3, values[0], pictures.size(), index);
            }
        }

    }


    /**
     * Ensures a connection that uses user credentials. When the state is already 3 it returns true
     * without touching the network. Otherwise it connects, reads the username and encrypted
     * password from the Settings table, stores both in settings, and reconnects. A non-silent run
     * shows a dialog through attach's context and reports to connectionListener.
     */
    @SuppressWarnings("all")
    private class SettingsLoadTask extends AsyncTask<String, String, Boolean> {
        ProgressDialog progressDialog;
        Timer timer;
        int waitSeconds = 0;
        boolean silent;

        SettingsLoadTask(boolean silent) {
            this.silent = silent;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean result;
            // State 3 means reconnect() already used stored credentials, so nothing more is
            // needed.
            if (connectionState == 3)
                result = true;
            else {
                String username = "", password = "";
                try {
                    // This first connection uses whichever login reconnect() picks from the
                    // current settings.
                    if (reconnect()) {
                        Statement statement = connection.createStatement();
                        statement.executeQuery("SELECT username, password FROM Settings");
                        ResultSet rs = statement.getResultSet();
                        // When Settings has several rows, the last one read wins.
                        while (rs.next()) {
                            username = rs.getString("username");
                            password = rs.getString("password");
                        }
                        final String encryptionKey = "CHANGEME";
                        // All spaces are removed from the stored text before Crypto.desDecrypt is
                        // applied.
                        String decryptedPass = Crypto.desDecrypt(encryptionKey, password.replace(" ", ""));
                        statement.close();
                        MyApp.settings.setUsername(username);
                        MyApp.settings.setPassword(decryptedPass);
                        // Reconnecting after storing the new values lets reconnect() choose the
                        // credential branch, and its outcome becomes the task result.
                        result = reconnect();
                    } else {
                        notifyFailure();
                        result = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.error(TAG, e.getMessage());
                    result = false;
                }
            }
            return result;
        }

        /**
         * Uses the same minimum display as the download task. The dialog exists only when attach
         * supplied dialogContext, which is set together with connectionListener, so the dialog
         * branch calls the listener directly.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                final Handler handler = new Handler();
                final Timer timer2 = new Timer();
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            public void run() {
                                if (waitSeconds > 2) {
                                    progressDialog.dismiss();
                                    if (!silent)
                                        connectionListener.onConnectionChecked(result);
                                    timer.cancel();
                                    timer2.cancel();
                                }
                            }
                        });
                    }
                };
                timer2.schedule(timerTask, 0, 1000);
            } else {
                // Without a dialog, the result is delivered at once unless the run is silent or no
                // listener is attached.
                if (connectionListener != null && !silent) {
                    connectionListener.onConnectionChecked(result);
                }

                if (timer != null)
                    timer.cancel();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            final Handler handler = new Handler();
            timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            waitSeconds++;
                        }
                    });
                }
            };
            timer.schedule(timerTask, 0, 1000);

            // No dialog is shown when state 3 is already set, because doInBackground returns
            // immediately in that case.
            if (connectionState != 3 && dialogContext != null) {
                progressDialog = new ProgressDialog(dialogContext);
                progressDialog.setTitle("SQL կապի հաստատում");
                progressDialog.setMessage("Խնդրում ենք սպասել...");
                progressDialog.setCancelable(false);

                if (progressDialog.getWindow() != null) {
                    WindowManager.LayoutParams lp = progressDialog.getWindow().getAttributes();
                    lp.gravity = Gravity.BOTTOM;
                    lp.windowAnimations = R.style.StartDialogAnimationT;
                }
                progressDialog.show();
            }

        }

    }


    /**
     * Asks dbo.GetUserDeviceStatus about the login and device code, and passes its return code to
     * connectionListener.onDeviceValidated. A connection failure or exception yields -1. The
     * dialog stays up for the same minimum time as the other tasks.
     */
    @SuppressWarnings("all")
    private class DeviceValidateTask extends AsyncTask<String, String, Integer> {
        final String login;
        final String deviceCode;
        ProgressDialog progressDialog;
        Timer timer;
        int waitSeconds = 0;

        DeviceValidateTask(String login, String deviceCode) {
            this.login = login;
            this.deviceCode = deviceCode;
        }

        @Override
        protected Integer doInBackground(final String... params) {
            try {
                CallableStatement statement;
                int result;
                if (reconnect()) {
                    statement = connection.prepareCall("{?=call dbo.GetUserDeviceStatus(?, ?, ?, ?)}");
                    statement.registerOutParameter(1, Types.INTEGER);
                    statement.setString(2, login);
                    statement.setString(3, deviceCode);
                    statement.setInt(4, 1);
                    statement.setBoolean(5, AppConfig.debug);
                    statement.execute();
                    // The return code in parameter 1 is passed to the listener unchanged.
                    result = statement.getInt(1);
                    statement.close();
                } else {
                    notifyFailure();
                    return -1;
                }
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }

        @Override
        protected void onPostExecute(final Integer result) {
            super.onPostExecute(result);
            // While the dialog shows, the listener is called from the UI-thread tick once
            // waitSeconds passes 2, and then both timers stop.
            if (progressDialog != null && progressDialog.isShowing()) {
                final Handler handler = new Handler();
                final Timer timer2 = new Timer();
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            public void run() {
                                if (waitSeconds > 2) {
                                    progressDialog.dismiss();
                                    connectionListener.onDeviceValidated(result);
                                    timer.cancel();
                                    timer2.cancel();
                                }
                            }
                        });
                    }
                };
                timer2.schedule(timerTask, 0, 1000);

            } else {
                // This branch also calls connectionListener without a check, so attach must have
                // given a listener even when no dialog context was supplied.
                connectionListener.onDeviceValidated(result);
                timer.cancel();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppLog.error(TAG, "sDeviceValidate onPreExecute");
            final Handler handler = new Handler();
            timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            waitSeconds++;
                        }
                    });
                }
            };
            timer.schedule(timerTask, 0, 1000);

            // The dialog depends only on dialogContext. Without it the result is delivered as soon
            // as doInBackground finishes.
            if (dialogContext != null) {
                progressDialog = new ProgressDialog(dialogContext);
                progressDialog.setTitle("Վավերացում");
                progressDialog.setMessage("Խնդրում ենք սպասել...");
                progressDialog.setCancelable(false);

                if (progressDialog.getWindow() != null) {
                    WindowManager.LayoutParams lp = progressDialog.getWindow().getAttributes();
                    lp.gravity = Gravity.BOTTOM;
                    lp.windowAnimations = R.style.StartDialogAnimationT;
                }
                progressDialog.show();
            }
        }

    }
}
