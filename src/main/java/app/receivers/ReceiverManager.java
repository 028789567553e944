/*
 * Builds the orientation, power, volume, camera-button and location receivers with one shared
 * dispatcher, and releases them together. Each constructor starts listening itself, so creating a
 * manager begins all listening at once. releaseAll reverses this, using stop for location.
 */
package app.receivers;

import app.core.EventDispatcher;

public class ReceiverManager {

    private final OrientationReceiver orientationReceiver;
    private final PowerReceiver powerReceiver;
    private final VolumeReceiver volumeReceiver;
    private final CameraButtonReceiver cameraButtonReceiver;
    private final LocationReceiver locationReceiver;

    public ReceiverManager(EventDispatcher dispatcher) {
        orientationReceiver = new OrientationReceiver(dispatcher);
        powerReceiver = new PowerReceiver(dispatcher);
        volumeReceiver = new VolumeReceiver(dispatcher);
        cameraButtonReceiver = new CameraButtonReceiver(dispatcher);
        locationReceiver = new LocationReceiver(dispatcher);
    }

    public void releaseAll() {
        orientationReceiver.release();
        powerReceiver.release();
        volumeReceiver.release();
        cameraButtonReceiver.release();
        locationReceiver.stop();
    }

}
