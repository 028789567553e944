package face.pixelation;

import app.common.AppLogger;
import app.common.PrefKey;
import app.common.PrefStore;
import camera.render.TextureDrawer;
import gl.GlUtil;

/**
 * A set of sprite objects showing pixelation over faces
 */

public class PixelSprites {

    private FacePixelation owner;
    private GlUtil texture;
    private TextureDrawer[] sprites;
    private float scale;
    private boolean mirrored;
    private float spriteSize;

    /**
     * Constructor for the sprite collection
     */

    public PixelSprites(FacePixelation owner, int sizeDivisor, boolean mirrored) {
        this.owner = owner;
        // scale turns detection coordinates back into preview size. For example, a zoom of 50
        // gives 2.
        scale = 100f / sizeDivisor;
        this.mirrored = mirrored;
        texture = new GlUtil(GlUtil.Target.TEXTURE_PIXEL);
        // The limit of 5 matches the maximum number of faces the detector reports.
        sprites = new TextureDrawer[5];
        spriteSize = PrefStore.getInt(PrefKey.FACES_PIXELATION_SIZE, 50);
        // A setting of 50 maps to 1, 75 maps to 0.5 and 100 maps to 0. Settings below 50 follow (v
        // - 50) / 6 + 1.
        if (spriteSize <= 50)
            spriteSize = (float) (spriteSize - 50) / (7 - 1) + 1;
        else
            spriteSize = (float) (100 - spriteSize) / 50 + 0;
    }

    private class SpriteRect {
        float x, y, width, height;
    }

    /**
     * Finds a middle position of the face corresponding to the time indicated on the capture video frame.
     * If there is no mid position, then an average between the position of the previous and the next face detection
     * is done to generate the needed coordinate.
     */

    private static FacePixelation.FacePoint findPointAt(long timestamp, FacePixelation.FaceFrame next, int index) {
        // This walks back through the chain to the pair of detections that brackets the timestamp.
        // If the timestamp is before every detection, the oldest detection holding this face index
        // is used. If it is at or after next, next itself is used.
        while (true) {
            // Face points are computed on first use and then cached in the frame.
            if (next.points[index] == null)
                next.points[index] = new FacePixelation.FacePoint(next.faces[index]);
            if (timestamp < next.timestamp && next.previous != null && next.previous.faceCount > index) {
                if (timestamp > next.previous.timestamp)
                    return interpolateCenter(timestamp, next, index);
                next = next.previous;
            } else
                break;
        }
        return next.points[index];
    }

    /**
     * Find the center coordinate of the face using a linear interpolation.
     */

    private static FacePixelation.FacePoint interpolateCenter(long timestamp, FacePixelation.FaceFrame next, int index) {
        FacePixelation.FaceFrame previous = next.previous;
        FacePixelation.FacePoint center;
        float percent;
        long timespan;

        if (previous.points[index] == null)
            previous.points[index] = new FacePixelation.FacePoint(previous.faces[index]);

        // A timestamp outside the pair is only logged, and the interpolation continues anyway.
        if (timestamp >= next.timestamp || timestamp <= next.previous.timestamp)
            AppLogger.errorMessage("PixelSprites", "~calcMidPosition");

        timespan = (next.timestamp - next.previous.timestamp);
        // Example: with previous at 100, next at 300 and a timestamp of 150, percent = 0.25.
        percent = (float) (timestamp - next.previous.timestamp) / timespan;
        center = new FacePixelation.FacePoint(
                lerp(previous.points[index].center.x, next.points[index].center.x, percent),
                lerp(previous.points[index].center.y, next.points[index].center.y, percent),
                lerp(previous.points[index].eyeDistance, next.points[index].eyeDistance, percent)
        );
        return center;
    }

    /**
     * Calculates a linear interpolation between two points using a percentage of the total distance
     */

    private static float lerp(float pointA, float pointB, float percent) {
        return pointA + percent * (pointB - pointA);
    }

    /**
     * Draws the sprites cutouts for each of the detected faces.
     */

    public void draw(TextureDrawer target, TextureFrameBuffer buffer) {
        try {
            if (texture == null)
                return;

            FacePixelation.FaceFrame next = owner.getPreviousDetection();
            // Nothing is drawn when the latest detection is 3,000,000,000 or more timestamp units
            // away from the frame.
            if (next == null || next.faces == null
                    || Math.abs(next.timestamp - buffer.getTimestamp()) >= 3000000000L
            )
                return;

            for (int f = 0; f < next.faceCount; f++) {

                if (sprites[f] == null)
                    sprites[f] = new TextureDrawer(texture);

                FacePixelation.FacePoint position = findPointAt(buffer.getTimestamp(), next, f);
                // Only non-mirrored buffers at 90 or 270 degrees count as rotated.
                boolean rotated = !mirrored && (buffer.getRotation() % 180) != 0;
                SpriteRect rect = new SpriteRect();
                computeSprite(position, next, target, rotated, rect);

                sprites[f].drawRegion(target, rect.x, rect.y,
                        rect.width, rect.height, spriteSize, rotated);
                sprites[f].setTextureId(target.getProgram().getTextureId());
                sprites[f].draw();
            }
        } catch (Exception e) {
            AppLogger.error("PixelSprites", "~capture", e);
        }
    }

    /**
     * Computes the sprite region around the face using the middle face position
     */

    private void computeSprite(final FacePixelation.FacePoint position, final FacePixelation.FaceFrame next, final TextureDrawer target, boolean rotated, SpriteRect rect) {
        float faceSize = position.eyeDistance * scale;

        rect.x = position.center.x * scale;
        // The box is moved down by a fifth of the face size and is 2.5 by 3.5 face sizes. For
        // example, eye distance 40 at scale 2 gives a face size of 80, a box of 200 by 280, and a
        // downward shift of 16.
        rect.y = position.center.y * scale + faceSize / 5f;

        rect.width = faceSize * 2.5f;
        rect.height = faceSize * 3.5f;

        // Mirrored buffers stretch the box from the detection size to the size of the target.
        if (mirrored) {
            float widthRatio = (float) target.getWidth() / (next.width * scale);
            float heightRatio = (float) target.getHeight() / (next.height * scale);
            rect.x *= widthRatio;
            rect.width *= widthRatio;
            rect.y *= heightRatio;
            rect.height *= heightRatio;
        } else if (rotated) {
            // Rotated frames swap the aspect ratio: x and width are scaled by the ratio, while y
            // and height are divided by it.
            float ratio = (float) target.getWidth() / (float) target.getHeight();
            rect.x *= ratio;
            rect.width *= ratio;
            rect.y = rect.y / ratio;
            rect.height = rect.height / ratio;
        }
    }

    /**
     * Releases resources used by the pixelation effect
     */

    public void release() {
        try {
            if (texture != null) {
                texture.release();
                texture = null;
            }
        } catch (Exception e) {
            AppLogger.error("PixelSprites", "~release", e);
        }
    }

}
