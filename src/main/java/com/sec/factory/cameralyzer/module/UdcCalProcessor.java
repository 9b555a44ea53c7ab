/*
 * Runs a family of UDC calibration commands on behalf of JavaScript. initialize parses a command
 * string such as UDC_CAL(31,0x10) and creates one sub processor for the command name. It then
 * derives the calibration and master SPL file names from that sub processor's camera type and
 * light temperature. Later calls hand image pushes, processing, result writes and library teardown
 * to that sub processor, and build result log paths under an external storage log directory. The
 * master SPL file holds comma-separated temperature/state pairs: writeResultToEfs marks a
 * temperature done after UDC_MCAL, and checkAllowedRequest reads that mark. The state lives in
 * instance fields that initialize sets and unInitialize partly clears, so initialize must succeed
 * before the other calls.
 */
package com.sec.factory.cameralyzer.module;

import android.content.Context;
import android.graphics.ImageFormat;
import android.os.Environment;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.sec.factory.cameralyzer.AppState;
import com.sec.factory.cameralyzer.Tokens;
import com.sec.factory.cameralyzer.module.subprocessor.UdcSubProcessorCsUdcCal;
import com.sec.factory.cameralyzer.module.subprocessor.UdcSubProcessorBase;
import com.sec.factory.cameralyzer.module.subprocessor.UdcSubProcessorUdcCal;
import com.sec.factory.cameralyzer.module.subprocessor.UdcSubProcessorUdcCalCheck;
import com.sec.factory.cameralyzer.module.subprocessor.UdcDumpProcessor;
import com.sec.factory.cameralyzer.module.subprocessor.UdcEmptyCalProcessor;
import com.sec.factory.cameralyzer.module.subprocessor.UdcEraseCalFilesProcessor;
import com.sec.factory.cameralyzer.module.subprocessor.UdcMasterCalProcessor;
import com.sec.factory.cameralyzer.module.subprocessor.UdcOffsetProcessor;
import com.sec.factory.cameralyzer.module.subprocessor.UdcVerificationProcessor;
import com.sec.factory.cameralyzer.CameralyzerLog;
import com.sec.factory.cameralyzer.CameraUtils;
import com.sec.factory.cameralyzer.WebApp;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.List;

import org.opencv.core.Mat;

/**
 * Holds the state of one command at a time, and calling initialize again replaces the sub
 * processor and the master SPL name. On the kelvin-0 empty or erase path, mCalFileName keeps
 * whatever value it had before, because that path returns before assigning it.
 */
public class UdcCalProcessor extends Module {
    /**
     * Result log names from buildCalResultLogFileName are appended directly to this path, so the
     * trailing slash supplies the directory separator.
     */
    private static final String UDC_LOG_DIRECTORY_PATH = Environment.getExternalStorageDirectory().getPath() + "/log/fImage/UDCCAL/";
    /**
     * parseCommand compares these names exactly with the text before '(' and createSubProcessor
     * uses them to pick the sub processor. Only writeEmptyUdcCal, eraseUdcCalFile and CS_UDC_CAL
     * are accepted without parentheses.
     */
    private static final String UDC_COMMAND_UDC_CAL = "UDC_CAL";
    private static final String UDC_COMMAND_CS_UDC_CAL = "CS_UDC_CAL";

    private static final String UDC_COMMAND_UDC_VERI = "UDC_VERI";
    private static final String UDC_COMMAND_UDC_OFFSET = "UDC_OFFSET";
    private static final String UDC_COMMAND_UDC_MCAL = "UDC_MCAL";
    private static final String UDC_COMMAND_UDC_EMPTY_CAL = "writeEmptyUdcCal";
    private static final String UDC_COMMAND_UDC_ERASE_CAL = "eraseUdcCalFile";
    private static final String UDC_COMMAND_UDC_CAL_CHECK = "UDC_CAL_CHECK";
    private static final String UDC_COMMAND_UDC_DUMP = "UDC_DUMP";

    /**
     * Both extensions already start with a dot, so buildCalResultLogFileName adds no second one.
     */
    private static final String UDC_RESULT_LOG_FILE_EXT_BIN = ".bin";
    private static final String UDC_RESULT_LOG_FILE_EXT_CSV = ".csv";

    /**
     * Directory passed to WebApp.readSystem together with the master SPL name. Writes instead go
     * through writeCalibrationFile with the bare file name.
     */
    private static final String UDC_CAL_FILE_PATH = "efs/FactoryApp";
    /**
     * Prefix, camera type, "_" and kelvin are joined: type "rear" at 5100 gives
     * camera_udc_calibration_info_rear_5100.
     */
    private static final String UDC_CAL_FILE_NAME_PREFIX = "camera_udc_calibration_info_";
    /**
     * With the camera type appended it gives one master SPL file per camera type that covers all
     * temperatures, e.g. camera_udc_master_spl_rear.
     */
    private static final String UDC_MASTER_SPL_FILE_NAME_PREFIX = "camera_udc_master_spl_";
    private static final String[] UDC_MASTER_SPL_TEMP_LIST = {"3100", "5100", "6100"};
    /**
     * State value for a finished master calibration at a temperature. checkMasterSpl compares it
     * as the text "1", and writeResultToEfs writes the literal "1".
     */
    private static final int UDC_MASTER_SPL_TEMP_DONE = 1;
    private static final int UDC_SIZE_LIGHT_SOURCE_ID = 8;

    private static final int MODE_NONE = 0;
    private static final int MODE_LIGHT_OFFSET_CAL = 3;

    /**
     * Static, so it is shared by every instance and incremented once per construction. It appears
     * only in log lines, where each instance prints the latest count rather than its own.
     */
    private static int mProcessorId = 0;

    /**
     * Created by the constructor and set to null only after stopBackgroundThread has joined it.
     */
    private HandlerThread mThread;
    private byte[] mCalResult = null;

    /**
     * Set by buildCalibrationFileName and cleared by unInitialize. Used as the efs target in
     * writeResultToEfs and handed to the sub processor for processing, light source lookup and
     * equipment IDs.
     */
    private String mCalFileName = null;
    /**
     * Built from the camera type alone, so it stays set even when buildCalibrationFileName fails
     * later on the kelvin check.
     */
    private String mMasterSplFileName = null;
    /**
     * Set by parseCommand. The params stay null for commands given without parentheses, and the
     * sub processor's parseParameters receives that null as is.
     */
    private String mCommandName = null;
    private String[] mCommandParams = null;

    /**
     * Created in initialize from mCommandName. Most JavaScript methods delegate to it, and
     * unInitialize leaves it in place.
     */
    private UdcSubProcessorBase mSubProcessor = null;

    public UdcCalProcessor(Context context, String id){
        // A null object goes to Module, and TAG is set again here with a fixed value whatever id
        // was passed in.
        super(null, id);
        TAG = "CZR/UdcCalProcessor";
        // Each instance owns a running HandlerThread from construction until stop or release joins
        // it.
        startBackgroundThread();
        mProcessorId++;
        CameralyzerLog.info(TAG, "UdcCalProcessor id : " + mProcessorId);
    }

    // get cal file name & master spl file name
    private boolean buildCalibrationFileName() {
        // Camera type and kelvin come from the sub processor, so its parseParameters must have run
        // first, as initialize ensures.
        if(TextUtils.isEmpty(mSubProcessor.getCameraType())){
            CameralyzerLog.error(TAG, "buildCalibrationFileName no camera type return");
            return false;
        }

        // Built before the kelvin checks, so the master SPL name is set even when this method
        // returns false further down.
        mMasterSplFileName = getMasterSplFileName(mSubProcessor.getCameraType());

        if(TextUtils.isEmpty(mMasterSplFileName)) CameralyzerLog.error(TAG, "build master spl file name fail");

        if (mSubProcessor.getLightKelvin() < 0) {
            CameralyzerLog.error(TAG, "buildCalibrationFileName no light temperature return");
            return false;
        }

        // Kelvin 0 gets special treatment only for writeEmptyUdcCal and eraseUdcCalFile, which
        // succeed without a cal file name. Any other command at kelvin 0 gets a name ending in _0.
        if (mSubProcessor.getLightKelvin() == 0 && (UDC_COMMAND_UDC_EMPTY_CAL.equals(mSubProcessor.getCommandName())
                || UDC_COMMAND_UDC_ERASE_CAL.equals(mSubProcessor.getCommandName()))) {
            CameralyzerLog.info(TAG, "buildCalibrationFileName skip to make a cal file because no temperature info input");
            return true;
        }

        mCalFileName = getCalibrationFileName(mSubProcessor.getCameraType(), mSubProcessor.getLightKelvin());
        if(TextUtils.isEmpty(mCalFileName)){
            CameralyzerLog.error(TAG, "build master spl file name fail");
            return false;
        }
        return true;
    }

    /**
     * Reports whether the master SPL file marks the current kelvin as done. A missing name, a
     * negative kelvin or an odd field count also sets an AppState error. An absent or empty file
     * returns false with no error, so checkAllowedRequest can still go on and let the sub
     * processor decide.
     */
    private boolean checkMasterSpl(){
        if(TextUtils.isEmpty(mMasterSplFileName)){
            CameralyzerLog.error(TAG, "checkMasterSpl no master spl file name created");
            AppState.error(Tokens.tokenRequest, 10001);
            return false;
        }

        if(mSubProcessor.getLightKelvin() < 0) {
            CameralyzerLog.error(TAG, "checkMasterSpl test temperature is not set ");
            AppState.error(Tokens.tokenRequest, 10001);
            return false;
        }
        String splData = WebApp.getInstance().readSystem(UDC_CAL_FILE_PATH, mMasterSplFileName);
        if(TextUtils.isEmpty(splData)){
            CameralyzerLog.error(TAG, "checkMasterSpl no data returned from : " + mMasterSplFileName);
            return false;
        }

        String[] arrayData = splData.split(",");
        // An odd count means a temperature with no state, e.g. "3100,1,5100" has three fields.
        if(arrayData.length % 2 == 1) {
            CameralyzerLog.error(TAG, "checkMasterSpl master spl has invalid data : " + splData);
            AppState.error(Tokens.tokenRequest, 50002);
            return false;
        }

        List<String> list = Arrays.asList(arrayData);
        // stored as pairs of temperature and state
        int idx = list.indexOf(String.valueOf(mSubProcessor.getLightKelvin()));
        if (idx >= 0 && idx + 1 < list.size()) {
            if (list.get(idx + 1).equals(String.valueOf(UDC_MASTER_SPL_TEMP_DONE))){
                return true;
            }
        }

        CameralyzerLog.info(TAG, "checkMasterSpl no master cal data found in " + splData + " for " + mSubProcessor.getLightKelvin());
        return false;
    }

    /**
     * Maps mCommandName to a sub processor built with mContext and the matching constant. An
     * unknown name is logged and yields null, which initialize treats as failure.
     */
    private UdcSubProcessorBase createSubProcessor(){
        if(TextUtils.isEmpty(mCommandName)){
            CameralyzerLog.error(TAG, "createSubProcessor no udc command is not stored");
            return null;
        }

        UdcSubProcessorBase subProcessor = null;
        if(UDC_COMMAND_UDC_CAL.equals(mCommandName)){
            subProcessor = new UdcSubProcessorUdcCal(mContext, UDC_COMMAND_UDC_CAL);
        }else if(UDC_COMMAND_UDC_VERI.equals(mCommandName)){
            subProcessor = new UdcVerificationProcessor(mContext, UDC_COMMAND_UDC_VERI);
        }else if(UDC_COMMAND_UDC_OFFSET.equals(mCommandName)){
            subProcessor = new UdcOffsetProcessor(mContext, UDC_COMMAND_UDC_OFFSET);
        }else if(UDC_COMMAND_UDC_MCAL.equals(mCommandName)){
            subProcessor = new UdcMasterCalProcessor(mContext, UDC_COMMAND_UDC_MCAL);
        }else if(UDC_COMMAND_UDC_DUMP.equals(mCommandName)) {
            subProcessor = new UdcDumpProcessor(mContext, UDC_COMMAND_UDC_DUMP);
        }else if(UDC_COMMAND_UDC_CAL_CHECK.equals(mCommandName)) {
            subProcessor = new UdcSubProcessorUdcCalCheck(mContext, UDC_COMMAND_UDC_CAL_CHECK);
        }else if(UDC_COMMAND_UDC_EMPTY_CAL.equals(mCommandName)){
            subProcessor = new UdcEmptyCalProcessor(mContext, UDC_COMMAND_UDC_EMPTY_CAL);
        }else if(UDC_COMMAND_UDC_ERASE_CAL.equals(mCommandName)){
            subProcessor = new UdcEraseCalFilesProcessor(mContext,UDC_COMMAND_UDC_ERASE_CAL);
        }
        else if(UDC_COMMAND_CS_UDC_CAL.equals(mCommandName)){
            subProcessor = new UdcSubProcessorCsUdcCal(mContext,UDC_COMMAND_CS_UDC_CAL);
        } else {
            CameralyzerLog.error(TAG, "createSubProcessor unsupported command : " + mCommandName);
        }

        return subProcessor;
    }

    /**
     * Returns null for an empty type or a negative temperature. A temperature of 0 passes and
     * gives a name ending in "_0".
     */
    private String getCalibrationFileName(String cameraType, int temperature){
        if(TextUtils.isEmpty(cameraType) || temperature < 0){
            CameralyzerLog.error(TAG, "getCalibrationFileName invalid parameter input " + cameraType + ", " + temperature );
            return null;
        }
        return UDC_CAL_FILE_NAME_PREFIX + cameraType + "_" + temperature;
    }

    private String getMasterSplFileName(String cameraType){
        if(TextUtils.isEmpty(cameraType)){
            CameralyzerLog.error(TAG, "getMasterSplFileName invalid parameter input " + cameraType);
            return null;
        }
        return UDC_MASTER_SPL_FILE_NAME_PREFIX + cameraType;
    }

    /**
     * Returns raw bytes only when /mnt/sdcard/udccal/ is a directory holding <command>_FW1.raw,
     * e.g. UDC_CAL_FW1.raw for UDC_CAL. Otherwise it returns null. The buffer is sized to the file
     * length, and image is used only to log its width and height.
     */
    private byte[] loadImageFromTestDirectory(Mat image){
        byte[] data = null;

        if(new File("/mnt/sdcard/udccal/").isDirectory()){
            CameralyzerLog.info(TAG, "load image from directory");
            String fileName = "/mnt/sdcard/udccal/" + mCommandName +"_FW1.raw";
            File imageFile = new File(fileName);
            if(imageFile.exists()){
                try {
                    int size = (int) imageFile.length();
                    data = new byte[size];
                    FileInputStream is = new FileInputStream(fileName);
                    is.read(data);
                    is.close();
                } catch (Exception e) {
                    // A read failure is only logged, and the allocated buffer is still returned.
                    CameralyzerLog.error(TAG, "No data : " + e.getMessage());
                }
                if(data == null || data.length == 0){
                    CameralyzerLog.error(TAG, "loadImageFromTestDirectory failed to read image : " + fileName);
                }else{
                    CameralyzerLog.info(TAG, "loadImageFromTestDirectory load file success : " + fileName);
                    CameralyzerLog.info(TAG, "loadImageFromTestDirectory load file width : " + image.width() + ", height : " + image.height());
                }
            }else{
                CameralyzerLog.error(TAG, "loadImageFromTestDirectory no mock image file exists : " + fileName);
            }
        }else{
            CameralyzerLog.info(TAG, "no test image directory exists : " + "/mnt/sdcard/udccal/");
        }
        return data;
    }


    /*
        example command input :
        UDC_CAL(31,0x10)
    */
    private boolean parseCommand(String command){
        // udc calibration command
        int pos = command.indexOf("(");
        // Without '(' only the three parameterless commands are accepted, so a bare "UDC_CAL"
        // returns false.
        if(pos < 0){
            if(UDC_COMMAND_UDC_EMPTY_CAL.equals(command)
                    || UDC_COMMAND_UDC_ERASE_CAL.equals(command) || UDC_COMMAND_CS_UDC_CAL.equals(command)){
                mCommandName = command;
                mCommandParams = null;
            }else{
                CameralyzerLog.error(TAG, "parseCommand invalid command input : " + command);
                return false;
            }
        }else{
            // For "UDC_CAL(31,0x10)" pos is 7 and cmd is "UDC_CAL". A string starting with '('
            // gives an empty cmd and is rejected.
            String cmd = command.substring(0,pos);
            CameralyzerLog.info(TAG, "parseCommand cmd : " + cmd);
            if(TextUtils.isEmpty(cmd)){
                CameralyzerLog.error(TAG, "parseCommand failed to find main command");
                return false;
            }

            // mCommandName is assigned before the parameters are checked, so a later false return
            // still leaves the new name in place.
            mCommandName = cmd;
            // Every parenthesis is removed, not only the outer pair, so "(31,0x10)" becomes
            // "31,0x10". Text after ')' stays joined to the last parameter, e.g. "UDC_CAL(31)x"
            // gives "31x".
            String tmpCmd = command.substring(pos).replace("(", "").replace(")", "");
            CameralyzerLog.info(TAG, "parseCommand params : " + tmpCmd) ;
            if(TextUtils.isEmpty(tmpCmd)){
                CameralyzerLog.error(TAG, "parseCommand error to find innerCmd" );
                return false;
            }

            // Empty trailing fields are dropped: "(,)" leaves ",", which splits to an empty array
            // and fails the length check. String.split never returns null.
            String[] temps = tmpCmd.split(",");
            if(temps == null || temps.length == 0){
                CameralyzerLog.error(TAG, "parseCommand invalid command format");
                return false;
            }
            mCommandParams = temps;
        }
        return true;
    }

    @JavascriptInterface
    public String buildCalResultLogFileName(String ext){
        if(TextUtils.isEmpty(mCommandName)) {
            CameralyzerLog.error(TAG, "buildCalResultLogFileName command name is not defined");
            return null;
        }

        if(TextUtils.isEmpty(ext)) CameralyzerLog.error(TAG, "buildCalResultLogFileName extension is not passed");

        if(mSubProcessor == null || mSubProcessor.getLightKelvin() < 0) {
            CameralyzerLog.error(TAG, "buildCalResultLogFileName sub processor is not initialized " + mSubProcessor);
            return null;
        }
        // This check covers CS_UDC_CAL as well as the two commands skipped in
        // buildCalibrationFileName. So at kelvin 0 none of the three gets a log name.
        if (mSubProcessor.getLightKelvin() == 0 && (UDC_COMMAND_UDC_EMPTY_CAL.equals(mSubProcessor.getCommandName()) ||
                UDC_COMMAND_UDC_ERASE_CAL.equals(mSubProcessor.getCommandName()) || UDC_COMMAND_CS_UDC_CAL.equals(mSubProcessor.getCommandName()))) {
            CameralyzerLog.info(TAG, "buildCalResultLogFileName skip to make a log file because no temperature info input");
            return null;
        }

        if(WebApp.getInstance() == null) {
            CameralyzerLog.error(TAG, "buildCalResultLogFileName WebApp is not initialized");
            return null;
        }
        StringBuilder fileName = new StringBuilder(WebApp.getInstance().getModelName());
        fileName.append("_");
        fileName.append(WebApp.getInstance().getUniqueNumber());
        fileName.append("_");
        fileName.append(mCommandName.replace("_", ""));
        fileName.append("_");
        fileName.append(mSubProcessor.getLightKelvin());
        fileName.append("_");
        // When the sub processor has no light source ID, the ID is read via the cal file name,
        // which is null on the kelvin-0 skip path.
        if(TextUtils.isEmpty(mSubProcessor.getLightSourceId())) {
            fileName.append(mSubProcessor.getLightSourceIdFromCalData(mCalFileName));
        }else{
            fileName.append(mSubProcessor.getLightSourceId());
        }
        // A missing leading dot is added, so "csv" and ".csv" give the same result. An empty ext,
        // which is only logged above, leaves a trailing dot.
        if(!ext.startsWith(".")) fileName.append(".");
        fileName.append(ext);
        CameralyzerLog.info(TAG, "buildCalResultLogFileName : " + fileName.toString());
        return fileName.toString();
    }

    /**
     * Sets the state for one temperature in the master SPL file and rewrites the whole file.
     * Examples: an empty or absent file with 5100 and "1" gives "5100,1". "3100,1" with 5100 gives
     * "3100,1,5100,1". "3100,0" with 3100 gives "3100,1".
     */
    private boolean writeMasterSplValue(int kelvin, String masValue){
        if(TextUtils.isEmpty(mMasterSplFileName)){
            CameralyzerLog.error(TAG, "writeMasterSplValue no master spl file name created");
            AppState.error(Tokens.tokenRequest, 10001);
            return false;
        }

        CameralyzerLog.info(TAG, "writeMasterSplValue params - " + kelvin + ", " + masValue);
        if(kelvin < 0 || TextUtils.isEmpty(masValue)){
            CameralyzerLog.error(TAG, "writeMasterSplValue invalid params : " + kelvin + ", " + masValue);
            AppState.error(Tokens.tokenRequest, 10001);
            return false;
        }
        String tempVal = Integer.toString(kelvin);
        String newMasterSpl = null;
        String splData = WebApp.getInstance().readSystem(UDC_CAL_FILE_PATH, mMasterSplFileName);
        if(TextUtils.isEmpty(splData)){
            newMasterSpl = "".concat(tempVal).concat(",").concat(masValue);
        }else{
            String[] parts = splData.split(",");
            // Same even-count rule as checkMasterSpl, so data that check would reject is not
            // extended.
            if(parts.length % 2 == 1) {
                CameralyzerLog.error(TAG, "writeMasterSplValue master spl has invalid data : " + splData);
                AppState.error(Tokens.tokenRequest, 50002);
                return false;
            }

            List<String> list = Arrays.asList(parts);
            int idx = list.indexOf(tempVal);
            if (idx >= 0) {
                // The match is a temperature slot, so the entry after it is its state and is
                // replaced in place before the fields are joined again.
                parts[idx + 1] = masValue;
                newMasterSpl = TextUtils.join(",",parts);
            } else {
                newMasterSpl = splData.concat(",").concat(tempVal).concat(",").concat(masValue);
            }
        }
        CameralyzerLog.info(TAG, "writeMasterSplValue write updated master spl " + newMasterSpl);
        return WebApp.getInstance().writeCalibrationFile(mMasterSplFileName, newMasterSpl.getBytes());
    }

/*            Javascript interface           */
    @JavascriptInterface
    public boolean initialize(String command){
        CameralyzerLog.info(TAG, "initialize " + command  + ": ");
        if(TextUtils.isEmpty(command)){
            CameralyzerLog.error(TAG, "initialize null command input ");
            return false;
        }

        if(!parseCommand(command)){
            CameralyzerLog.error(TAG, "initialize failed to initialize command : " + command);
            return false;
        }

        mSubProcessor = createSubProcessor();
        if(mSubProcessor == null) {
            CameralyzerLog.error(TAG, "initialize failed to create sub processor : " + command);
            return false;
        }

        if(!mSubProcessor.parseParameters(mCommandParams)) {
            CameralyzerLog.error(TAG, "initialize failed to parse parameters : " + command);
            return false;
        }

        if(!buildCalibrationFileName()) {
            CameralyzerLog.error(TAG, "initialize failed to build cal file names : " + command);
            return false;
        }

        return true;
    }

    @JavascriptInterface
    public boolean prepareCalibration(){
        int ret = mSubProcessor.initCommandLibrary();
        if(-1 == ret) {
            AppState.error(Tokens.tokenLibrary, 40300);
            CameralyzerLog.error(TAG, "prepareCalibration init calibration library fail");
            return false;
        }
        return true;
    }

    @JavascriptInterface
    public String processCommandWorks() {
        CameralyzerLog.info(TAG, "processCommandWorks (" + mProcessorId + " )");
        if(mSubProcessor == null) {
            CameralyzerLog.error(TAG, "processCommandWork sub processor is not initialized");
            return null;
        }
        String result = mSubProcessor.processCommand(UDC_LOG_DIRECTORY_PATH +
                        buildCalResultLogFileName(UDC_RESULT_LOG_FILE_EXT_CSV),
                UDC_LOG_DIRECTORY_PATH + buildCalResultLogFileName(UDC_RESULT_LOG_FILE_EXT_BIN),
                mCalFileName);
        if(TextUtils.isEmpty(result)) CameralyzerLog.error(TAG, "processCommandWork failed to process command");
        return result;
    }

    @JavascriptInterface
    public boolean pushImage(ImageFrame imageFrame, int topBandInfo){
        if(mSubProcessor == null) {
            CameralyzerLog.error(TAG, "pushImage sub processor is not initialized");
            return false;
        }
        CameralyzerLog.error(TAG, "pushImage: " + mSubProcessor.getLightKelvin());
        if(imageFrame.getImage() == null || imageFrame.getWidth() <= 0 || imageFrame.getHeight() <= 0) {
            AppState.error(Tokens.tokenImage, 10004);
            return false;
        }

        byte[] dmData = loadImageFromTestDirectory(imageFrame.getMat());
        Mat image = imageFrame.getMat();
        // JPEG frames are refused after the test file has already been read; only other formats
        // reach the sub processor.
        if(imageFrame.getFormatInt() == ImageFormat.JPEG){
            CameralyzerLog.error(TAG, "pushImage: Jpeg is not processed.");
            return false;
        }else {
            CameralyzerLog.error(TAG, "pushImage(" + topBandInfo + "): " + imageFrame.getWidth() + "x" + imageFrame.getHeight());
            // The sub processor receives the Mat's native object address rather than its pixel
            // bytes, together with the top band value and the optional test data.
            return mSubProcessor.pushCommandImage(image.getNativeObjAddr(), topBandInfo, dmData);
        }
    }

    @Override
    @JavascriptInterface
    public void release(){
        stop();
    }

    @JavascriptInterface
    public void stop(){
        CameralyzerLog.info(TAG, "stop: (" + mProcessorId + "): ");
        stopBackgroundThread();
    }

    @JavascriptInterface
    public boolean unInitialize(){
        CameralyzerLog.info(TAG, "unInitialize (" + mProcessorId + " )");
        if(mSubProcessor == null) {
            CameralyzerLog.error(TAG, "unInitialize sub processor is not initialized");
            return false;
        }
        int ret = mSubProcessor.unInitCommandLibrary();
        if(ret < 0) {
            CameralyzerLog.error(TAG, "unInitialize failed to uninitilize cal library");
            // Negative codes are mapped into the 405xx range, e.g. ret -3 gives library error
            // 40503.
            AppState.error(Tokens.tokenLibrary, ret * -1 + 40500);
            return false;
        }
        mCalFileName = null;
        mCommandName = null;
        mCommandParams = null;
        return true;
    }

    @JavascriptInterface
    public String getCommandResult() {
        if(mSubProcessor == null) {
            CameralyzerLog.error(TAG, "getCommandResult sub processor is not initialized");
            return null;
        }
        return mSubProcessor.getCommandResult();
    }

    @JavascriptInterface
    public boolean writeResultAsBin(){
        if(mSubProcessor == null) {
            CameralyzerLog.error(TAG, "writeResultAsBin sub processor is not initialized");
            return false;
        }

        byte[] calData = mSubProcessor.getCurrentCalData();
        if(calData == null || calData.length == 0){
            if(UDC_COMMAND_UDC_CAL.equals(mSubProcessor.getCommandName()) || UDC_COMMAND_UDC_MCAL.equals(mSubProcessor.getCommandName()) ||
                    UDC_COMMAND_UDC_DUMP.equals(mSubProcessor.getCommandName())) {
                //no cal data returned for a command that must produce it --> it is an error
                CameralyzerLog.error(TAG, "writeResultAsBin there is no cal data returned : " + mSubProcessor.getCommandName() +
                        ", " + mSubProcessor.getLightKelvin());
                AppState.error(Tokens.tokenLibrary, 40001);
                return false;
            }else {
                CameralyzerLog.info(TAG, "writeResultAsBin no need to write cal result");
                return true;
            }
        }else{
            if(WebApp.getInstance() == null) {
                CameralyzerLog.error(TAG, "writeResultAsBin failed to get WebApp instance, returns it without to write a result to efs");
                return false;
            }
            // Saving the BIN copy is allowed only on a factory binary; otherwise request error
            // 10001 is set.
            if(!WebApp.getInstance().isFactoryBinary()){
                CameralyzerLog.error(TAG, "writeResultAsBin supports only Factory Binary");
                AppState.error(Tokens.tokenRequest, 10001);
                return false;
            }
            // The path returned by saveAs is only logged, so this branch returns true once it
            // reaches here.
            String outputFile = CameraUtils.saveAs(calData, UDC_LOG_DIRECTORY_PATH + buildCalResultLogFileName(UDC_RESULT_LOG_FILE_EXT_BIN));
            CameralyzerLog.debug(TAG, "writeResultAsBin: saved " + outputFile);
            return true;
        }
    }

    @JavascriptInterface
    public boolean writeResultToEfs() {
        if(mSubProcessor == null) {
            CameralyzerLog.error(TAG, "writeResultToEfs sub processor is not initialized");
            return false;
        }
        boolean success = false;
        byte[] calData = mSubProcessor.getCurrentCalData();
        if(calData == null || calData.length == 0){
            if(UDC_COMMAND_UDC_CAL.equals(mSubProcessor.getCommandName()) || UDC_COMMAND_UDC_MCAL.equals(mSubProcessor.getCommandName()) ||
                    UDC_COMMAND_UDC_DUMP.equals(mSubProcessor.getCommandName())) {
                //no cal data returned for a command that must produce it --> it is an error
                CameralyzerLog.error(TAG, "writeResultToEfs there is no cal data : " + mSubProcessor.getCommandName() + ", " + mSubProcessor.getLightKelvin());
                AppState.error(Tokens.tokenLibrary, 40001);
                return false;
            }else {
                CameralyzerLog.info(TAG, "writeResultToEfs no need to write cal result");
                return true;
            }
        }else{
            if(WebApp.getInstance() == null) {
                CameralyzerLog.error(TAG, "writeResultToEfs failed to get WebApp instance, returns it without to write a result to efs");
                return false;
            }
            if(TextUtils.isEmpty(mCalFileName)){
                CameralyzerLog.error(TAG, "writeResultToEfs cal file name is not initialized");
                return false;
            }

            success = WebApp.getInstance().writeCalibrationFile(mCalFileName, calData);
            CameralyzerLog.debug(TAG, "writeResultToEfs: saved " + success);
            if(!success){
                CameralyzerLog.error(TAG, "writeResultToEfs: write error " + success);
                AppState.error(Tokens.tokenStorage, 50008);
                return false;
            }

            // After a master calibration the kelvin is marked "1" in the master SPL file, which
            // later lets checkMasterSpl return true for that temperature. For this command the
            // return value is the result of that mark.
            if(UDC_COMMAND_UDC_MCAL.equals(mSubProcessor.getCommandName())){
                CameralyzerLog.debug(TAG, "writeResultToEfs: write master spl value");
                success = writeMasterSplValue(mSubProcessor.getLightKelvin(), "1");
            }
        }

        return success;
    }

    @JavascriptInterface
    public boolean hasCalData(String path) {
        return true;
    }

    @JavascriptInterface
    public boolean needToReloadEeprom() {
        return mSubProcessor.needToReloadEeprom();
    }

    @JavascriptInterface
    public boolean postProcessForCalResult(String path) {
        return true;
    }

    @JavascriptInterface
    public boolean processForEquipmentIDs() {
        // mCalFileName is null before initialize, after unInitialize, and on the kelvin-0 empty or
        // erase path.
        return mSubProcessor.processForEquipmentIDs(mCalFileName);
    }

    @JavascriptInterface
    public String getCameraType() {
        return mSubProcessor.getCameraType();
    }

    @JavascriptInterface
    public boolean checkAllowedRequest() {
        if(mSubProcessor == null){
            CameralyzerLog.error(TAG, "checkAllowedRequest sub processor is not initiated");
            return false;
        }

        if(TextUtils.isEmpty(mMasterSplFileName)){
            CameralyzerLog.error(TAG, "checkAllowedRequest no master spl file name was created");
            return false;
        }

        boolean masterSplExist = checkMasterSpl();
        if(!TextUtils.isEmpty(AppState.getErrorCode())){
            CameralyzerLog.error(TAG, "checkAllowedRequest has error in previouse status");
            return false;
        }

        return mSubProcessor.checkAllowProcessing(masterSplExist);
    }

    @JavascriptInterface
    public boolean updateTargetAEInfo(int avgG, float exposureTime){
        return mSubProcessor.updateTargetAEInfo(avgG, exposureTime);
    }

    @JavascriptInterface
    public boolean deleteCalFile() {
        CameralyzerLog.debug(TAG, "deleteCalFile");

        if(mSubProcessor == null){
            CameralyzerLog.error(TAG, "deleteCalFile mSubProcessor is not initialized");
            return false;
        }

        int[] deleteCalFiles = mSubProcessor.getDeletedCalFileTempList();
        boolean success = true;
        if(deleteCalFiles == null){
            CameralyzerLog.error(TAG, "deleteCalFile no cal file is selected to be deleted");
            return true;
        }
        // Example: temperatures {3100, 6100} with type "rear" target
        // camera_udc_calibration_info_rear_3100 and then ..._6100.
        for(int temp : deleteCalFiles){
            String calFileName = getCalibrationFileName(mSubProcessor.getCameraType(), temp);
            if(TextUtils.isEmpty(calFileName)){
                CameralyzerLog.error(TAG, "deleteCalFile no cal file was built");
                return false;
            }
            success = WebApp.getInstance().writeCalibrationFile(calFileName, null);
            if(!success){
                CameralyzerLog.error(TAG, "deleteCalFile failed to delete cal file " + calFileName);
            }else{
                CameralyzerLog.info(TAG, "deleteCalFile delete cal file : " + calFileName);
            }
        }

        // Only whether this list is null matters: its temperatures are never read, and the whole
        // master SPL file for the camera type is written with null in one call.
        if(mSubProcessor.getDeletedMasterSplTempList() != null){
            String masterSplFileName = getMasterSplFileName(mSubProcessor.getCameraType());
            if(TextUtils.isEmpty(masterSplFileName)){
                CameralyzerLog.error(TAG, "deleteCalFile no master spl file was built");
                return false;
            }
            success = WebApp.getInstance().writeCalibrationFile(masterSplFileName, null);
            if(!success){
                CameralyzerLog.error(TAG, "deleteCalFile failed to delete master spl file " + masterSplFileName);
            }
        }

        return success;
    }

    @JavascriptInterface
    public void deleteLogFiles(){
        if(mSubProcessor == null) {
            CameralyzerLog.error(TAG, "deleteLogFiles sub processor is not initialized");
            return;
        }
        StringBuilder logFileName = new StringBuilder();
        if(!TextUtils.isEmpty(mSubProcessor.getCommandName())) logFileName.append(mSubProcessor.getCommandName().replace("_", ""));
        logFileName.append("_");
        logFileName.append(mSubProcessor.getLightKelvin());
        logFileName.append("_");
        CameralyzerLog.info(TAG, "deleteLogFiles " + logFileName.toString());
        CameraUtils.removeAllFiles(UDC_LOG_DIRECTORY_PATH, logFileName.toString());
    }

    @JavascriptInterface
    public void setIdInfo(int cameraId, String cameraType, String moduleId){
        mSubProcessor.setIdInfo(cameraId, cameraType, moduleId);
    }

    @JavascriptInterface
    public String getCommandName() {
        if(mSubProcessor == null) {
            CameralyzerLog.error(TAG, "getCommandName sub processor is not initiated ");
            return null;
        }

        return mSubProcessor.getCommandName();
    }

    @JavascriptInterface
    public double getExposureTime() {
        if(mSubProcessor == null) {
            CameralyzerLog.error(TAG, "getExposureTime sub processor is not initiated ");
            return -1;
        }

        return mSubProcessor.getExposureTime();
    }

    @JavascriptInterface
    public boolean needCalibration() {
        if(mSubProcessor == null) {
            CameralyzerLog.error(TAG, "needCalibration sub processor is not initiated");
            return false;
        }

        return mSubProcessor.needCalibration();
    }
/*    Thread    */
    public void startBackgroundThread(){
        // A maximum-priority thread named CalThread. It is started right away, so its Looper
        // exists until stopBackgroundThread quits it.
        mThread = new HandlerThread("CalThread");
        mThread.setPriority(Thread.MAX_PRIORITY);
        mThread.start();
    }

    public void stopBackgroundThread(){
        if(mThread == null) return;

        // quitSafely lets messages that are already due finish, and join then waits for the thread
        // to end. mThread is cleared only after join returns, so after an interrupt the field is
        // still set and a later stop can try again.
        mThread.quitSafely();
        try {
            mThread.join();
            mThread = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
