import javax.microedition.lcdui.Image;

/** Wraps an off-screen image (SoundEngine's layer back buffers). */
final class ImageHolder {
    /**
     * Not final, so the wrapped image can be swapped while the holder stays.
     */
    Image image;

    ImageHolder(Image image) {
        this.image = image;
    }
}
