package com.ixlalor.escpos;

import android.graphics.Bitmap;

import com.galtatro.ixlalor.ixlalor_utils.SSImageProcessingUtils;

public abstract class EscPosCommands2 {

    /**
     * Builds a GS V cut command. Modes 0, 1, 48 and 49 take no extra byte. Any other mode gets a
     * fourth byte of 0, so 65 gives 1D 56 41 00.
     */
    public static byte[] getCutCommand(int cut_mode) {
        byte[] command = null;

        switch (cut_mode) {
            case 0:
            case 1:
            case 48:
            case 49:
                command = new byte[]{((byte) 0x1D), ((byte) 0x56), (byte) cut_mode};
                break;
            default:
                command = new byte[]{((byte) 0x1D), ((byte) 0x56), (byte) cut_mode, ((byte) 0x0)};
                break;
        }

        return command;
    }

    /**
     * Turns a bitmap into a GS v 0 raster command, dithered to 1 bit per pixel. Returns null if
     * dithering fails or anything throws.
     */
    public static byte[] bitmapToRasterCommand(Bitmap bitmap, int rasterMode) {
        byte[] image_grey_data;

        try {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int[] arr = new int[w * h];
            bitmap.getPixels(arr, 0, w, 0, 0, w, h);
            image_grey_data = new byte[w * h];
            int current_color;
            int current_red;
            int current_green;
            int current_blue;
            int current_alpha;
            int current_grey;
            byte current_image_pixel;

            for(int i = 0; i < arr.length; ++i) {
                current_color = arr[i];

                // 灰度 = 0.299R + 0.587G + 0.114B（16位定点运算）
                current_red=(current_color >> 16) & 0xFF;
                current_green=(current_color >> 8) & 0xFF;
                current_blue=(current_color >> 0) & 0xFF;
                // The weights add up to 65536, so pure white maps to 255 and the result stays
                // within 0..255.
                current_grey=((current_red * 19595 + current_green * 38469 + current_blue * 7472) >> 16) & 0xFF;

                current_alpha = (current_color >> 24) & 0xFF;
                if(current_alpha==255) {
                    current_image_pixel=(byte)current_grey;
                }else {
                    // 半透明像素与白色背景混合
                    current_image_pixel=(byte)((current_alpha*current_grey + (255 - current_alpha)*255 )/ 255);
                }

                image_grey_data[i] = current_image_pixel;
            }
        }catch (Throwable ex) {
            ex.printStackTrace();
            image_grey_data = null;
        }

        try {
            byte[] src_horizontal_msb_image_data =
                    new byte[((bitmap.getWidth() + 7) / 8) * bitmap.getHeight()];
            // Each row is padded to whole bytes, so a width of 100 gives 13 bytes per row.
            int src_bytes_per_line = (bitmap.getWidth() + 7) / 8;

            if (SSImageProcessingUtils.GetMonoImageHorizontalMSBDataFromGrayImageUseErrorDiffusionMethod
                    (image_grey_data,
                            bitmap.getWidth(),
                            bitmap.getHeight(),
                            bitmap.getWidth(),
                            src_horizontal_msb_image_data,
                            src_bytes_per_line
                    )) {
                int image_data_size = ((bitmap.getWidth() + 7) / 8)
                        * bitmap.getHeight();

                // An 8-byte header, 1D 76 30 m xL xH yL yH, followed by the rows. Width 100 and
                // height 300 give 3900 data bytes and 3908 in total.
                byte[] command = new byte[image_data_size + 8];

                command[0] = 0x1D;
                command[1] = 0x76;
                command[2] = 0x30;
                command[3] = (byte) rasterMode;

                // Width is counted in bytes and height in dots, both little-endian. Width 100 and
                // height 300 give 0D 00 2C 01.
                command[4] = (byte) (((bitmap.getWidth() + 7) / 8 >> 0) & 0xFF);
                command[5] = (byte) (((bitmap.getWidth() + 7) / 8 >> 8) & 0xFF);
                command[6] = (byte) ((bitmap.getHeight() >> 0) & 0xFF);
                command[7] = (byte) ((bitmap.getHeight() >> 8) & 0xFF);

                image_data_size = Math.min(image_data_size, src_horizontal_msb_image_data.length);
                System.arraycopy(src_horizontal_msb_image_data, 0, command, 8, image_data_size);

                return command;
            }else {
                return null;
            }
        }catch (Throwable ex) {
            ex.printStackTrace();
        }

        return null;
    }
}
