// Opens the rear wide camera, previews, captures a JPEG and a YUV frame to files in the app's
// storage and prints the frames' metadata.
function list(items) { var l = $$$.array(); items.forEach(function (i) { l.add(i); }); return l; }
var cam = $$$.module('Camera', 'RW1');
var pv = $$$.module('Stream', 'pv'), jpg = $$$.module('Stream', 'jpg'), yuv = $$$.module('Stream', 'yuv');
pv.initBuffer('preview', 640, 480);
jpg.initBuffer('jpg', 640, 480);
yuv.initBuffer('yuv', 640, 480);
jpg.enablePairing(true); // frames carry their capture result
yuv.enablePairing(true);
cam.streams_js(list([pv, jpg, yuv]));
cam.repeat_js(list([pv]));
console.log('previewing ' + cam.isPreviewing());
cam.capture_js(list([jpg, yuv]));
[jpg.getNextFrame(), yuv.getNextFrame()].forEach(function (f) {
    console.log(f.getFormat() + ' ' + f.getWidth() + 'x' + f.getHeight() + ' iso ' + f.iso() + ' exposure ' + f.exposureTime()
            + ' ms, ae ' + f.aeState() + ', af ' + f.afState() + ' -> ' + f.saveAs('example/frame_' + f.getFormat() + '.jpg'));
});
cam.stopRepeating();
cam.closeCamera();
