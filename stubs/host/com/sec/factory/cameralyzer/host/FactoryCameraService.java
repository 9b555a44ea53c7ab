/*
 * Stands in for the factory camera service of the device (package com.sec.factory.camera, service
 * com.sec.android.app.camera.BackgroundCameraService), which Facam binds. It keeps the device's
 * data in one folder of the host: <folder>/<group>/<name>, for example efs/FactoryApp/<file>,
 * sysfs/rear/<node>, seckey/<key>, pref/<key>, and a group on its own (unique_number).
 * requestAuthentication always refuses.
 */
package com.sec.factory.cameralyzer.host;

import android.os.IBinder;

import camera.factory.ipc.IFactoryCamera;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class FactoryCameraService extends IFactoryCamera.FactoryCameraStub {

    /** The interface token that Facam's side of the contract reads. */
    static final String DESCRIPTOR = "com.sec.android.app.camera.IFactoryCamera";

    private final File folder;
    private final List<String> cameraIds;

    public FactoryCameraService(File folder, List<String> cameraIds) {
        this.folder = folder;
        this.cameraIds = new ArrayList<>(cameraIds);
        folder.mkdirs();
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    public File getFolder() {
        return folder;
    }

    /** The file for a group and a name, or null when the name leaves the folder. */
    public File file(String group, String name) {
        String path = (name == null || name.isEmpty()) ? group : group + "/" + name;
        try {
            File base = folder.getCanonicalFile();
            File file = new File(base, path).getCanonicalFile();
            return file.getPath().startsWith(base.getPath() + File.separator) ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public boolean saveData(String key, String type, byte[] value) {
        File file = file(key, type);
        if (file == null) {
            return false;
        }
        if (value == null) {
            return !file.exists() || file.delete();
        }
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), value);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public byte[] loadData(String key, String type) {
        File file = file(key, type);
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public String queryValue(String key, String type) {
        if ("requestAuthentication".equals(key)) {
            return "false";
        }
        byte[] bytes = loadData(key, type);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public boolean verifyValue(String key, String type, String value) {
        return saveData(key, type, value == null ? null : value.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getCameraIds() {
        return String.join(",", cameraIds);
    }
}
