// Reads the QR code and the mean/stddev of the centre points from frames of the rear wide camera.
// Start it with -Dscenes=0=/scenes/qr.png (see the README).
var cam = $$$.module('Camera', 'RW1');
var yuv = $$$.module('Stream', 'yuv'), raw = $$$.module('Stream', 'raw');
yuv.initBuffer('yuv', 640, 480);
raw.initBuffer('raw', 4032, 3024);
var streams = $$$.array();
streams.add(yuv);
streams.add(raw);
cam.streams_js(streams);
cam.capture_js(streams);
console.log('qr ' + $$$.module('QrReader', 'q').compute(yuv.getNextFrame()));
console.log('mean/stddev ' + $$$.module('MeanStddevProcessor', 'm').compute(raw.getNextFrame()));
cam.closeCamera();
