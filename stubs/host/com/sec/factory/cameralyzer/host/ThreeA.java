/*
 * Stands in for the device's 3A (auto exposure, auto focus, auto white balance) and lens: per
 * frame it moves the AE, AF and AWB states the way camera2 describes them for the request's modes,
 * locks and triggers (AE: searching, converged, locked, precapture; AF: passive scan and focus in
 * the continuous modes, active scan to focused-locked on a trigger in AUTO/MACRO; AWB: searching,
 * converged, locked), and gives the exposure, sensitivity, frame duration, focus distance and lens
 * position of the frame. The base exposure (10 ms at ISO 100) shows the scene as it is; other
 * exposures brighten or darken it (State.gain).
 */
package com.sec.factory.cameralyzer.host;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.util.Range;

/**
 * Simulates the device's 3A per frame: each call to update reads the request's control-mode, AE,
 * AF and AWB keys, advances the AE, AF and AWB states and the focus kept in fields across calls,
 * and returns a new State. Each search, precapture and scan settles after a fixed count of frames
 * (SEARCH_FRAMES for AE and AWB, SCAN_FRAMES for AF), where a real camera2 device takes as many
 * frames as its algorithms need. update is synchronized, so requests from several threads step one
 * shared set of states.
 */
final class ThreeA {
    static final CaptureRequest.Key<Integer> FOCUS_LENS_POS =
            new CaptureRequest.Key<>("samsung.android.lens.focusLensPos", int.class);
    /** The scene stands 1 m away: 1 diopter. */
    static final float SCENE_DIOPTERS = 1.0f;
    private static final int SCAN_FRAMES = 5;
    private static final int SEARCH_FRAMES = 3;

    /** What one frame reports. */
    static final class State {
        int aeState;
        int afState;
        int awbState;
        int lensState;
        long exposureTime;
        int sensitivity;
        long frameDuration;
        float focusDistance;
        int lensPosition;
        int evSteps;
        double gain;
    }

    private int aeState = CaptureResult.CONTROL_AE_STATE_INACTIVE;
    private int aeCount;
    private int lastAeMode = -1;
    private int lastEv;
    private long autoExposure = HostCamera.BASE_EXPOSURE_NS;
    private int autoIso = HostCamera.BASE_ISO;

    private int afState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
    private int afCount;
    private int lastAfMode = -1;
    private float focus;

    private int awbState = CaptureResult.CONTROL_AWB_STATE_INACTIVE;
    private int awbCount;
    private int lastAwbMode = -1;

    synchronized State update(CaptureRequest r, HostCamera camera) {
        State s = new State();
        int controlMode = get(r, CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        boolean auto = controlMode != CaptureRequest.CONTROL_MODE_OFF;

        // AE
        int aeMode = get(r, CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        boolean aeLock = get(r, CaptureRequest.CONTROL_AE_LOCK, false);
        int precapture = get(r, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        int ev = get(r, CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
        ev = Math.max(HostCamera.EV_RANGE.getLower(), Math.min(HostCamera.EV_RANGE.getUpper(), ev));
        boolean aeOn = auto && aeMode != CaptureRequest.CONTROL_AE_MODE_OFF;
        if (!aeOn) {
            aeState = CaptureResult.CONTROL_AE_STATE_INACTIVE;
        } else if (precapture == CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START) {
            // AE here never reports FLASH_REQUIRED, a state that camera2 lets a real device
            // report.
            aeState = CaptureResult.CONTROL_AE_STATE_PRECAPTURE;
            aeCount = SEARCH_FRAMES;
        } else if (precapture == CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_CANCEL) {
            aeState = aeLock ? CaptureResult.CONTROL_AE_STATE_LOCKED : CaptureResult.CONTROL_AE_STATE_SEARCHING;
            aeCount = SEARCH_FRAMES;
        } else if (aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
            if (--aeCount <= 0) {
                aeState = aeLock ? CaptureResult.CONTROL_AE_STATE_LOCKED : CaptureResult.CONTROL_AE_STATE_CONVERGED;
            }
        } else if (aeLock) {
            aeState = CaptureResult.CONTROL_AE_STATE_LOCKED;
        } else if (aeState == CaptureResult.CONTROL_AE_STATE_INACTIVE || aeState == CaptureResult.CONTROL_AE_STATE_LOCKED
                || aeMode != lastAeMode || ev != lastEv) {
            aeState = CaptureResult.CONTROL_AE_STATE_SEARCHING;
            aeCount = SEARCH_FRAMES;
        } else if (aeState == CaptureResult.CONTROL_AE_STATE_SEARCHING && --aeCount <= 0) {
            aeState = CaptureResult.CONTROL_AE_STATE_CONVERGED;
        }
        lastAeMode = aeMode;
        s.evSteps = ev;

        Range<Integer> fps = r.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE);
        long exposure;
        int iso;
        if (aeOn) {
            if (aeState != CaptureResult.CONTROL_AE_STATE_LOCKED) {
                // the target exposure: base x 2^EV, in time up to the frame time, the rest in gain
                double target = HostCamera.BASE_EXPOSURE_NS * (double) HostCamera.BASE_ISO
                        * Math.pow(2, ev * HostCamera.EV_STEP.doubleValue());
                long maxTime = fps != null && fps.getLower() > 0 ? 1_000_000_000L / fps.getLower() : 66_000_000L;
                autoExposure = Math.min(maxTime, Math.max(HostCamera.EXPOSURE_RANGE.getLower(),
                        (long) (target / HostCamera.BASE_ISO)));
                autoIso = clampIso((int) Math.round(target / autoExposure));
            }
            lastEv = ev;
            exposure = autoExposure;
            iso = autoIso;
        } else {
            exposure = clampExposure(get(r, CaptureRequest.SENSOR_EXPOSURE_TIME, HostCamera.BASE_EXPOSURE_NS));
            iso = clampIso(get(r, CaptureRequest.SENSOR_SENSITIVITY, HostCamera.BASE_ISO));
        }
        long frame;
        if (aeOn) {
            frame = fps != null && fps.getUpper() > 0 ? 1_000_000_000L / fps.getUpper() : 33_333_333L;
        } else {
            frame = get(r, CaptureRequest.SENSOR_FRAME_DURATION, 33_333_333L);
        }
        frame = Math.min(HostCamera.MAX_FRAME_DURATION, Math.max(frame, exposure));
        s.aeState = aeState;
        s.exposureTime = exposure;
        s.sensitivity = iso;
        s.frameDuration = frame;
        double gain = (double) exposure * iso / ((double) HostCamera.BASE_EXPOSURE_NS * HostCamera.BASE_ISO);
        s.gain = Math.max(1 / 16.0, Math.min(16.0, gain));

        // AF and lens
        int afMode = get(r, CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
        int trigger = get(r, CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        float target = Math.min(SCENE_DIOPTERS, camera.minFocusDistance);
        boolean moving = false;
        if (!camera.hasAf() || !auto || afMode == CaptureRequest.CONTROL_AF_MODE_OFF
                || afMode == CaptureRequest.CONTROL_AF_MODE_EDOF) {
            afState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
            if (camera.minFocusDistance <= 0) {
                focus = 0f;
            } else {
                int lensPos = get(r, FOCUS_LENS_POS, 0);
                focus = lensPos > 0 ? camera.minFocusDistance * lensPos / HostCamera.LENS_MAX_CODE
                        : Math.max(0f, Math.min(camera.minFocusDistance, get(r, CaptureRequest.LENS_FOCUS_DISTANCE, 0f)));
            }
        } else if (afMode == CaptureRequest.CONTROL_AF_MODE_AUTO || afMode == CaptureRequest.CONTROL_AF_MODE_MACRO) {
            if (afMode != lastAfMode) afState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
            if (trigger == CaptureRequest.CONTROL_AF_TRIGGER_START) {
                afState = CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN;
                afCount = SCAN_FRAMES;
            } else if (trigger == CaptureRequest.CONTROL_AF_TRIGGER_CANCEL) {
                afState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
            } else if (afState == CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN && --afCount <= 0) {
                // An AUTO or MACRO scan here always ends FOCUSED_LOCKED; camera2 also lets it end
                // NOT_FOCUSED_LOCKED, which this stub never reports.
                afState = CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
            }
            if (afState == CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN) {
                moving = true;
                focus += (target - focus) / 2;
            } else if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED) {
                focus = target;
            }
        } else {
            // CONTINUOUS_PICTURE and CONTINUOUS_VIDEO
            if (afMode != lastAfMode || afState == CaptureResult.CONTROL_AF_STATE_INACTIVE) {
                afState = CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN;
                afCount = SCAN_FRAMES;
            }
            if (trigger == CaptureRequest.CONTROL_AF_TRIGGER_START) {
                // A trigger in the continuous modes locks on the same frame here; camera2 lets a
                // device stay in PASSIVE_SCAN and lock later, or end NOT_FOCUSED_LOCKED.
                afState = CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
                focus = target;
            } else if (trigger == CaptureRequest.CONTROL_AF_TRIGGER_CANCEL) {
                afState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
            } else if (afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN) {
                moving = true;
                focus += (target - focus) / 2;
                if (--afCount <= 0) {
                    afState = CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED;
                    focus = target;
                }
            }
        }
        lastAfMode = afMode;
        s.afState = afState;
        s.lensState = moving ? CaptureResult.LENS_STATE_MOVING : CaptureResult.LENS_STATE_STATIONARY;
        s.focusDistance = focus;
        s.lensPosition = camera.minFocusDistance <= 0 ? 0
                : Math.round(focus / camera.minFocusDistance * HostCamera.LENS_MAX_CODE);

        // AWB
        int awbMode = get(r, CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
        boolean awbLock = get(r, CaptureRequest.CONTROL_AWB_LOCK, false);
        if (!auto || awbMode == CaptureRequest.CONTROL_AWB_MODE_OFF) {
            awbState = CaptureResult.CONTROL_AWB_STATE_INACTIVE;
        } else if (awbLock) {
            awbState = CaptureResult.CONTROL_AWB_STATE_LOCKED;
        } else if (awbMode != lastAwbMode || awbState == CaptureResult.CONTROL_AWB_STATE_INACTIVE
                || awbState == CaptureResult.CONTROL_AWB_STATE_LOCKED) {
            awbState = CaptureResult.CONTROL_AWB_STATE_SEARCHING;
            awbCount = SEARCH_FRAMES;
        } else if (awbState == CaptureResult.CONTROL_AWB_STATE_SEARCHING && --awbCount <= 0) {
            awbState = CaptureResult.CONTROL_AWB_STATE_CONVERGED;
        }
        lastAwbMode = awbMode;
        s.awbState = awbState;
        return s;
    }

    private static long clampExposure(long value) {
        return Math.max(HostCamera.EXPOSURE_RANGE.getLower(), Math.min(HostCamera.EXPOSURE_RANGE.getUpper(), value));
    }

    private static int clampIso(int value) {
        return Math.max(HostCamera.ISO_RANGE.getLower(), Math.min(HostCamera.ISO_RANGE.getUpper(), value));
    }

    private static <T> T get(CaptureRequest r, CaptureRequest.Key<T> key, T def) {
        T value = r.get(key);
        return value == null ? def : value;
    }
}
