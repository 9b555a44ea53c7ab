// Sent to the app as ACTION_CZR with extra code (see the README's start command).
console.log('model ' + $$app.getModelName() + ', version ' + $$app.getVersion() + ' (' + $$app.getVersionCode() + ')');
console.log('camera ids ' + $$ids.getCameraInfo() + ' types ' + $$ids.getSupportedTypes_js());
