/*
 * Renders middleToken as a square QR code, shows it in the dialog's image view and wires a close
 * icon that dismisses. The code's side is the requested side minus 20 pixels. If the token is null
 * or empty, the side is under 20, or encoding fails, the image view gets a null bitmap and shows
 * nothing.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dalraria.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

import app.auth.AppLogger;
import app.util.StringUtils;

public class QrCodeDialog extends Dialog {

    public QrCodeDialog(Context context, String middleToken, int side) {
        super(context, R.style.Theme_PopDialog);
        setContentView(R.layout.activity_qr_code_dialog);

        ImageView imageView = findViewById(R.id.imageview);
        Bitmap mBitmap = null;
        // Takes 10 pixels off each edge, so a side of 300 gives a 280x280 code.
        int size = side - (2 * 10);

        if (middleToken != null && !middleToken.isEmpty() && size >= 0) {
            QRCodeWriter writer = new QRCodeWriter();
            try {

                Hashtable<EncodeHintType, String> hints = new Hashtable<>();
                hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                // "H" asks ZXing for its highest error-correction level, and the character set
                // makes non-ASCII tokens encode as UTF-8.
                hints.put(EncodeHintType.ERROR_CORRECTION, "H");
                BitMatrix bitMatrix = writer.encode(middleToken, BarcodeFormat.QR_CODE, size, size, hints);

                // Holds one ARGB int per pixel in row-major order, so pixel (x, y) sits at y*size
                // + x; for size 280, pixel (5, 2) is index 565.
                int[] pixels = new int[size * size];

                for (int y = 0; y < size; y++) {
                    for (int x = 0; x < size; x++) {
                        // Set modules become opaque black and unset ones opaque white.
                        if (bitMatrix.get(x, y)) {
                            pixels[y * size + x] = 0xff000000;
                        } else {
                            pixels[y * size + x] = 0xffffffff;
                        }

                    }
                }
                mBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                // The stride equals size because the rows in the array are packed with no padding.
                mBitmap.setPixels(pixels, 0, size, 0, 0, size, size);

            } catch (WriterException e) {
                AppLogger.error(StringUtils.newStringBuilder("Produce QRCode").append(e.getMessage()).toString());
            }
        }

        imageView.setImageBitmap(mBitmap);

        ImageButton closeButton = findViewById(R.id.imgbtn_cancel);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
