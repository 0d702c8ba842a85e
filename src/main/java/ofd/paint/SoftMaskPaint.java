/*
 * Wraps another Paint and scales each pixel's alpha by a grey mask image, producing ARGB output.
 * createContext builds the delegate's context and wraps it in MaskPaintContext. Its getRaster
 * reads the delegate's pixels and finds the matching mask pixel by shifting device coordinates by
 * the bbox origin. It then multiplies alpha by that grey level, optionally remapped through a
 * transfer function. Pixels outside the mask, or whose transfer evaluation fails, use the backdrop
 * luminosity that the constructor computes once.
 */
package ofd.paint;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.common.function.PDFunction;
import org.apache.pdfbox.pdmodel.common.function.PDFunctionTypeIdentity;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;

public final class SoftMaskPaint implements Paint {
    /**
     * Inner class, so it reads the enclosing paint's mask, bbox, transfer and luminosity.
     */
    final class MaskPaintContext implements PaintContext {
        private final PaintContext context;

        MaskPaintContext(PaintContext context) {
            this.context = context;
        }

        /*
		 * (non-Javadoc)
		 *
		 * @see java.awt.PaintContext#dispose()
		 */
        public void dispose() {
            context.dispose();
        }

        /*
		 * (non-Javadoc)
		 *
		 * @see java.awt.PaintContext#getColorModel()
		 */
        public ColorModel getColorModel() {
            // Always the shared ARGB model, whatever model the delegate uses; getRaster converts
            // every pixel into it.
            return maskColorModel;
        }

        /*
		 * (non-Javadoc)
		 *
		 * @see java.awt.PaintContext#getRaster(int, int, int, int)
		 */
        public Raster getRaster(int x, int y, int w, int h) {
            WritableRaster raster = (WritableRaster) context.getRaster(x, y, w, h);
            // Pixels are decoded through the delegate's own colour model, so any raster layout
            // yields plain R, G, B and A values.
            ColorModel rasterCM = context.getColorModel();

            // Per-call cache of transfer results indexed by grey level 0 to 255; a level that
            // evaluated without error is not evaluated again in this call.
            Float[] map = null;
            float[] input = null;
            if (transfer != null) {
                map = new Float[256];
                input = new float[1];
            }

            WritableRaster output = getColorModel().createCompatibleWritableRaster(w, h);
            // Moves device coordinates into mask space, whose origin is the bbox corner truncated
            // to int: with bbox at (100,50), a request at (120,60) reads mask pixel (20,10) for i
            // = j = 0.
            x -= (int) bbox.getX();
            y -= (int) bbox.getY();

            int[] g = new int[4];
            Object inData = null;
            int[] outData = new int[4];
            for (int j = 0; j < h; j++) {
                for (int i = 0; i < w; i++) {
                    inData = raster.getDataElements(i, j, inData);
                    outData[0] = rasterCM.getRed(inData);
                    outData[1] = rasterCM.getGreen(inData);
                    outData[2] = rasterCM.getBlue(inData);
                    outData[3] = rasterCM.getAlpha(inData);
                    g[0] = 0;

                    processMask: {
                        if (x + i >= 0 && y + j >= 0 &&
                                x + i < mask.getWidth() && y + j < mask.getHeight()) {
                            // Only band 0 is used as the grey level; g has room for up to four
                            // bands.
                            mask.getRaster().getPixel(x + i, y + j, g);
                            int gidx = g[0];
                            if (transfer == null) {
                                // Grey scales alpha directly: grey 128 with source alpha 255 gives
                                // round(255 * 128/255) = 128.
                                float alpha = gidx / 255f;
                                outData[3] = Math.round(outData[3] * alpha);
                                break processMask;
                            }

                            // If a transfer function is provided, use it on the mask's "grey" value
                            // to get the alpha for the masked paint.
                            try {
                                if (map[gidx] != null) {
                                    outData[3] = Math.round(outData[3] * map[gidx]);
                                    break processMask;
                                }
                                input[0] = gidx / 255f;
                                // The function's first output becomes the alpha factor for this
                                // grey level.
                                float v = transfer.eval(input)[0];
                                map[gidx] = v;
                                outData[3] = Math.round(outData[3] * v);
                                break processMask;
                            } catch (IOException ex) {
                                // fall back to the backdrop luminosity
                            }
                        }
                        // out of bounds or IOException
                        float alpha = luminosity / 255f;
                        // With no backdrop colour luminosity stays 0, so pixels outside the mask
                        // come out fully transparent.
                        outData[3] = Math.round(outData[3] * alpha);
                    }
                    // outData is in R, G, B, A order, matching the bands of the ARGB output
                    // raster.
                    output.setPixel(i, j, outData);
                }
            }
            return output;
        }
    }

    private static final ColorModel maskColorModel;
    static {
        // ARGB color model for the masked output
        BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        // A 1x1 TYPE_INT_ARGB image is built only for its colour model, which every context
        // shares.
        maskColorModel = img.getColorModel();
    }

    private final Paint delegate;
    private final BufferedImage mask;
    private final Rectangle2D bbox;
    private int luminosity = 0;
    private final PDFunction transfer;

    /**
	 * Constructs a Paint for the given softmask.
	 *
	 * @param delegate
	 *            the paint to be masked
	 * @param mask
	 *            the mask
	 * @param bboxDevice
	 *            the bbox, in device space
	 * @param backdropColor
	 *            the backdrop color
	 * @param transferFunction
	 *            the transfer function (luminosity mask only)
	 *
	 */
    public SoftMaskPaint(Paint delegate, BufferedImage mask, Rectangle2D bboxDevice,
                         PDColor backdropColor, PDFunction transferFunction) {
        this.delegate = delegate;
        this.mask = mask;
        this.bbox = bboxDevice;
        if (transferFunction instanceof PDFunctionTypeIdentity) {
            // An identity transfer maps grey g to g/255, which the null path already does, so
            // per-pixel eval calls are skipped.
            this.transfer = null; // optimization
        } else {
            this.transfer = transferFunction;
        }
        if (backdropColor != null) {
            try {
                Color rgb = new Color(backdropColor.toRGB());
                // Integer luma with 299/587/114 weights: pure red (255,0,0) gives 76245 / 1000 =
                // 76.
                luminosity = (rgb.getRed() * 299 + rgb.getGreen() * 587 + rgb.getBlue() * 114) / 1000;
            } catch (IOException ex) {
                // keep the default luminosity
            }
        }
    }

    public PaintContext createContext(ColorModel cm, Rectangle deviceBounds,
                                      Rectangle2D userBounds, AffineTransform xform, RenderingHints hints) {
        PaintContext context = delegate.createContext(cm, deviceBounds, userBounds, xform, hints);
        return new MaskPaintContext(context);
    }

    public int getTransparency() {
        // Always translucent, since mask values can leave any alpha from 0 to 255.
        return Paint.TRANSLUCENT;
    }
}
