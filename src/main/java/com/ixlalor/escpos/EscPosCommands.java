/*
 * Builds ESC/POS printer commands as plain byte arrays that callers concatenate and send.
 * renderTextBlock lays out text entries described by string maps, draws them on a white bitmap and
 * passes it to encodeBitmap; the file and byte decoders also end in encodeBitmap, which optionally
 * scales and then calls bitmapToRasterCommand to turn pixels into grey levels, one bit per pixel
 * and a raster header. The other static methods each return one fixed-format command, writing
 * multi-byte numbers low byte first, and none of them keep state.
 */
package com.ixlalor.escpos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;

import com.galtatro.ixlalor.ixlalor_utils.SSImageProcessingUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class EscPosCommands
{
	/**
	 * Map keys read are text, width, textDir, horizontalAlignment, fontName, textSize, bold,
	 * underline and offsetX; missing or empty numbers fall back to the overlay width, 24 and 0,
	 * and an unparsable one is printed and left at its default. Any other failure returns null.
	 */
	public static byte[] renderTextBlock(int maximumOverlayWidth, int totalOverlayHeight, int verticalAlignment, List<Map<String, String>> inputTextLayouts)
	{
		try
		{
			List<PositionedLayout> layout_builders = new ArrayList<PositionedLayout>();

			{
				for (Map<String, String> input_text_layout : inputTextLayouts)
				{
					StaticTextLayout text_layout = new StaticTextLayout();
					int text_width = 0;
					int ref_width = maximumOverlayWidth;

					// Concatenation turns whatever value is stored into a String.
					text_layout.text = "" + input_text_layout.get("text");

					try {
						Object ref_obj = input_text_layout.get("width");
						if (ref_obj != null)
						{
							String ref_str = ref_obj.toString();
							if (ref_str.length() > 0)
							{
								ref_width = Integer.parseInt(ref_str);
							}
						}
					}
					catch(Throwable ex)
					{
						ex.printStackTrace();
					}

					text_width = ref_width;
					text_layout.width = text_width;

					// Text direction is set only on API 18 and up; a missing or unknown name maps
					// to FIRSTSTRONG_LTR.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1)
					{
						TextDirectionHeuristic value_textDir = TextDirectionHeuristics.FIRSTSTRONG_LTR;

						{
							String ref_str = "FIRSTSTRONG_LTR";
							if (input_text_layout.containsKey("textDir"))
							{
								ref_str = input_text_layout.get("textDir").toString().toUpperCase(Locale.ROOT);
							}

							if (ref_str.compareToIgnoreCase("LTR") == 0)
							{
								value_textDir = TextDirectionHeuristics.LTR;
							}
							else if (ref_str.compareToIgnoreCase("RTL") == 0)
							{
								value_textDir = TextDirectionHeuristics.RTL;
							}
							else if (ref_str.compareToIgnoreCase("FIRSTSTRONG_LTR") == 0)
							{
								value_textDir = TextDirectionHeuristics.FIRSTSTRONG_LTR;
							}
							else if (ref_str.compareToIgnoreCase("FIRSTSTRONG_RTL") == 0)
							{
								value_textDir = TextDirectionHeuristics.FIRSTSTRONG_RTL;
							}
							else if (ref_str.compareToIgnoreCase("ANYRTL_LTR") == 0)
							{
								value_textDir = TextDirectionHeuristics.ANYRTL_LTR;
							}
							else
							{
								value_textDir = TextDirectionHeuristics.FIRSTSTRONG_LTR;
							}
						}

						text_layout.textDirection = value_textDir;
					}

					{
						Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;

						String ref_str = "NORMAL";
						if (input_text_layout.containsKey("horizontalAlignment"))
						{
							ref_str = input_text_layout.get("horizontalAlignment").toString().toUpperCase(Locale.ROOT);
						}

						if (ref_str.compareToIgnoreCase("NORMAL") == 0)
						{
							alignment = Layout.Alignment.ALIGN_NORMAL;
						}
						else if (ref_str.compareToIgnoreCase("CENTER") == 0)
						{
							alignment = Layout.Alignment.ALIGN_CENTER;
						}
						else if (ref_str.compareToIgnoreCase("OPPOSITE") == 0)
						{
							alignment = Layout.Alignment.ALIGN_OPPOSITE;
						}
						else
						{
							alignment = Layout.Alignment.ALIGN_NORMAL;
						}

						text_layout.alignment = alignment;
					}

					{
						Typeface value_typeface = Typeface.MONOSPACE;

						if (input_text_layout.containsKey("fontName"))
						{
							// The value is passed to Typeface.create as a family name; without the
							// key the monospace face is used.
							value_typeface = Typeface.create(input_text_layout.get("fontName").toString(), Typeface.NORMAL);
						}

						text_layout.typeface = value_typeface;
					}

					{
						int value_textSize = 24;

						try {
							Object ref_obj = input_text_layout.get("textSize");
							if (ref_obj != null)
							{
								String ref_str = ref_obj.toString();
								if (ref_str.length() > 0)
								{
									value_textSize = Integer.parseInt(ref_str);
								}
							}
						}
						catch(Throwable ex)
						{
							ex.printStackTrace();
						}

						text_layout.textSize = value_textSize;
					}

					text_layout.bold = BooleanParser.isTrue(input_text_layout.get("bold"));
					text_layout.underline = BooleanParser.isTrue(input_text_layout.get("underline"));

					DrawOffset offset = new DrawOffset();

					{
						int value_offsetX = 0;

						try {
							Object ref_obj = input_text_layout.get("offsetX");
							if (ref_obj != null)
							{
								String ref_str = ref_obj.toString();
								if (ref_str.length() > 0)
								{
									value_offsetX = Integer.parseInt(ref_str);
								}
							}
						}
						catch(Throwable ex)
						{
							ex.printStackTrace();
						}

						offset.horizontal = value_offsetX;
					}

					PositionedLayout layout_builder = new PositionedLayout(text_layout, offset);
					layout_builders.add(layout_builder);
				}
			}

			int block_offset_y = 0;

			{
				for (PositionedLayout layout_builder : layout_builders)
				{
					// buildLayout must run before the layout field is read; this loop does it for
					// every entry, and the later loops reuse those layouts.
					layout_builder.layoutBuilder.buildLayout();

					StaticTextLayout text_layout = (StaticTextLayout) layout_builder.layoutBuilder;
					LayoutSize layout_size = null;
					if (text_layout.layout != null)
					{
						layout_size = new LayoutSize(text_layout.layout.getHeight());
					}

					if (block_offset_y < layout_size.value)
					{
						block_offset_y = layout_size.value;
					}
				}

				// The block height is the tallest layout unless totalOverlayHeight is positive,
				// which then wins even when smaller, so taller text is cut off at the bitmap edge.
				int totalSize = totalOverlayHeight;
				if (totalSize <= 0) totalSize = block_offset_y;
				block_offset_y = totalSize;
			}

			{
				for (PositionedLayout layout_builder : layout_builders)
				{
					// 1 = centered vertically, 2 = aligned to the bottom; otherwise the offset is left as is
					if (verticalAlignment != 1 && verticalAlignment != 2)
					{
						continue;
					}

					StaticTextLayout text_layout = (StaticTextLayout) layout_builder.layoutBuilder;
					LayoutSize layout_size = null;
					if (text_layout.layout != null)
					{
						layout_size = new LayoutSize(text_layout.layout.getHeight());
					}

					// Example: block height 100 and a 40-pixel layout give an offset of 30 when
					// centred and 60 at the bottom; integer division drops half pixels.
					int block_offset_y_1 = (verticalAlignment == 1) ? ((block_offset_y - layout_size.value) / 2) : (block_offset_y - layout_size.value);
					layout_builder.offset.vertical = block_offset_y_1;
				}
			}

			// The bitmap takes maximumOverlayWidth whatever each entry's own width, and is filled
			// white first so undrawn areas come out blank after grey conversion.
			Bitmap bitmap = Bitmap.createBitmap(maximumOverlayWidth, block_offset_y, Bitmap.Config.ARGB_8888);
			Canvas graphics = new Canvas(bitmap);
			Paint fill_paint = new Paint();

			{
				fill_paint.setStyle(Paint.Style.FILL);
				fill_paint.setColor(Color.WHITE);
				graphics.drawRect(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), fill_paint);
			}

			for (PositionedLayout layout_builder : layout_builders)
			{
				DrawOffset offset = layout_builder.offset;

				graphics.save();
				// Each entry is drawn at its own offset; save and restore keep one entry's
				// translation from carrying over to the next.
				graphics.translate(offset.horizontal, offset.vertical);
				graphics.scale(1.0f, 1.0f);
				graphics.rotate(0.0f);

				Layout layout = ((StaticTextLayout) layout_builder.layoutBuilder).layout;
				if (layout != null)
				{
					layout.draw(graphics);
				}

				graphics.restore();
			}

			// Raster mode 0 with no scaling, so the bitmap's own size becomes the printed size.
			return encodeBitmap(bitmap, 0);
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * maxwidth 0 to 3 is passed through as the raster mode with no scaling; 8 or more is a target
	 * width in pixels, the image scaled keeping its aspect ratio and sent in mode 0; negative
	 * values and 4 to 7 return null.
	 */
	public static byte[] encodeBitmap(Bitmap bitmap, int maxwidth)
	{
		Bitmap scaled_bitmap = null;

		try
		{
			if (maxwidth >= 0 && maxwidth <= 3)
			{
				return bitmapToRasterCommand(bitmap, maxwidth);
			}
			else if (maxwidth < 8) return null;
			//else value in pixels

			try
			{
				scaled_bitmap = bitmap;
				int outputW = scaled_bitmap.getWidth();
				int outputH = scaled_bitmap.getHeight();

				{
					Matrix m = new Matrix();

					if (maxwidth > 0)
					{
						// Example: a 576-pixel-wide image with maxwidth 384 gets scale 0.667, so a
						// 300-pixel height becomes about 200.
						float scale = (float)maxwidth / outputW;

						m.postScale(scale, scale);
					}

					scaled_bitmap = Bitmap.createBitmap(scaled_bitmap, 0, 0, outputW, outputH, m, false);
				}
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
				scaled_bitmap = null;
			}

			bitmap = scaled_bitmap;
			maxwidth = 0;

			return bitmapToRasterCommand(bitmap, maxwidth);
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}

		return null;
	}

	public static byte[] encodeBitmapFile(String image_path_ref, int maxwidth)
	{
		try
		{
			String value_image_path_ref = image_path_ref.toLowerCase(Locale.ENGLISH).startsWith("file://") ? image_path_ref.substring(7) : image_path_ref;
			return encodeBitmap(BitmapFactory.decodeFile(value_image_path_ref), maxwidth);
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}

		return null;
	}

	public static byte[] encodeImageBytes(byte[] imgbytes, int maxwidth)
	{
		try
		{
			Bitmap bitmap = BitmapFactory.decodeByteArray(imgbytes, 0, imgbytes.length);
			return encodeBitmap(bitmap, maxwidth);
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}

		return null;
	}

	public static byte[] encodeText(String text, String charset_name, int style, int align, boolean feedendofline, boolean underline)
	{
		try
		{
			// An unsupported charset name throws here and the method returns null.
			byte[] textbytes = text.getBytes(charset_name);

			return buildStyledText(textbytes, style, align, feedendofline, underline);
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}

		return null;
	}

	public static byte[] initPrinter()
	{
		byte[] command = { 0x1b, 0x40 };
		return command;
	}
	public static byte[] feedLines(int lines)
	{
		// Arguments here and in the commands below are cast to one byte, so only the low 8 bits
		// are sent: 300 lines becomes 44.
		byte[] command = { 0x1B, 'd', (byte)lines };
		return command;
	}
	public static byte[] feedDots(int n)
	{
		byte[] command = { 0x1B, 'J', (byte)n };
		return command;
	}
	public static byte[] setLineSpacing(int lineSpacing)
	{
		byte[] command = { 0x1B, '3', (byte)lineSpacing };
		return command;
	}
	public static byte[] setMotionUnits(int x ,int y)
	{
		byte[] command = { 0x1D, 'P', (byte)x , (byte)y };		
		return command;	
	}

	public static byte[] getFullCutCommand()
	{
		return getCutCommand(65);
	}

	public static byte[] getPartialCutCommand()
	{
		return getCutCommand(66);
	}

	public static byte[] setJustification(int nStatus)
	{
		byte[] command = { 0x1b, 'a', (byte)nStatus };
		return command;
	}

	/**
	 * Sends the same pulse to pin 0 and then pin 1, each with on and off times of 100 units from
	 * the 200 ms setting.
	 */
	public static byte[] buildCashDrawerPulse()
	{
		ArrayList<byte[]> command_parts = new ArrayList<byte[]>();

		int value_drawer_pin = 0;
		int value_pulse_time_ms = 200;

		// ESC p m t1 t2 gives the on and off times in units of 2 ms
		int pulse_time_units = (value_pulse_time_ms / 2);
		{
			byte[] command = { 0x1B, 'p', (byte)value_drawer_pin, (byte)pulse_time_units, (byte)pulse_time_units };

			command_parts.add(command);
		}

		{
			byte[] command = { 0x1B, 'p', (byte)(value_drawer_pin + 1), (byte)pulse_time_units, (byte)pulse_time_units };

			command_parts.add(command);
		}

		return ByteArrayUtils.concatBytes(command_parts);
	}

	public static byte[] newLine()
	{
		byte[] command = { 0x0a };
		return command;
	}

	public static byte[] buildAbsolutePositionCommand(int position_dots)
	{
		// A 16-bit position, low byte first: 300 dots gives 0x2C then 0x01.
		return new byte[] { 0x1B, '$', (byte)(position_dots & 0xFF), (byte)((position_dots >> 8) & 0xFF) };
	}

	/**
	 * Order is the print mode byte from style, justification, the underline flag under two
	 * different command prefixes, the text, then an optional line feed.
	 */
	public static byte[] buildStyledText(byte[] text, int style, int align, boolean newline, boolean underline)
	{
		ArrayList<byte[]> command_parts = new ArrayList<byte[]>();

		command_parts.add(new byte[] { 0x1b, '!', (byte)style });

		command_parts.add(setJustification(align));

		{
			byte[] command = { 0x1b, '-', (byte)(underline ? 1 : 0) };

			command_parts.add(command);
		}

		{
			byte[] command = { 0x1c, '-', (byte)(underline ? 1 : 0) };

			command_parts.add(command);
		}

		command_parts.add(text);

		if (newline)
		{
			command_parts.add(newLine());
		}

		return ByteArrayUtils.concatBytes(command_parts);
	}

	public static byte[] buildBarcode(byte[] text, int type, int width, int height, int font, int pos)
	{
		ArrayList<byte[]> valueParts = new ArrayList<byte[]>();
		byte[] command_1dw = { 0x1D, 'w', (byte)width };
		valueParts.add(command_1dw);
		byte[] command_1dh = { 0x1D, 'h', (byte)height };
		valueParts.add(command_1dh);
		byte[] command_1dfm = { 0x1D, 'f', (byte)font };//HRI font
		valueParts.add(command_1dfm);
		byte[] command_1dHm = { 0x1D, 'H', (byte)pos };//HRI position
		valueParts.add(command_1dHm);

		byte[] command_1dk = new byte[4 + text.length];
		command_1dk[0] = 0x1D;
		command_1dk[1] = 'k';
		command_1dk[2] = (byte)type;
		// Types 65 and up carry a length byte before the data; for lower types the data starts one
		// byte earlier and the array's last byte keeps Java's default zero, which ends the data.
		if( type >= 65 )
		{
			command_1dk[3] = (byte)text.length;
			System.arraycopy(text, 0, command_1dk, 4, text.length);
		}
		else
			System.arraycopy(text, 0, command_1dk, 3, text.length);

		valueParts.add(command_1dk);
		return ByteArrayUtils.concatBytes(valueParts);
	}

	public static byte[] buildQrCodeData(byte[] text, int moduleSize, int level)
	{
		// QR Code: GS ( k sets the module size and the error correction level, stores the data
		// (its length little endian) and prints the stored symbol
		ArrayList<byte[]> valueParts = new ArrayList<byte[]>();
		byte[] command_size = { 0x1D, '(', 'k', 0x03, 0x00, 0x31, 'C', (byte)moduleSize };
		valueParts.add(command_size);
		byte[] command_level = { 0x1D, '(', 'k', 0x03, 0x00, 0x31, 'E', (byte)level };
		valueParts.add(command_level);
		byte[] command_store = new byte[8 + text.length];
		command_store[0] = 0x1D;
		command_store[1] = '(';
		command_store[2] = 'k';
		// The length counts the three bytes 0x31, 'P', 0x30 plus the data: 20 data bytes give 23,
		// sent as 0x17 then 0x00.
		command_store[3] = (byte)((text.length + 3) & 0xFF);
		command_store[4] = (byte)((text.length + 3) >> 8 & 0xFF);
		command_store[5] = 0x31;
		command_store[6] = 'P';
		command_store[7] = 0x30;
		System.arraycopy(text, 0, command_store, 8, text.length);
		valueParts.add(command_store);

		byte[] command_print = { 0x1D, '(', 'k', 0x03, 0x00, 0x31, 'Q', 0x30 };
		valueParts.add(command_print);

		return ByteArrayUtils.concatBytes(valueParts);
	}

	public static byte[] buildOffsetCommand(int offset_dots)
	{
		if (offset_dots < 0)
		{
			// Negative offsets become their 16-bit two's complement: -10 gives 65526, sent as 0xF6
			// then 0xFF.
			offset_dots = 65536 + offset_dots;
		}
		return new byte[] { 0x1B, '\\', (byte)(offset_dots & 0xFF), (byte)((offset_dots >> 8) & 0xFF) };
	}

	/**
	 * Margins and, below, widths above 65535 dots lose their high bits, as only two bytes are
	 * sent.
	 */
	public static byte[] buildLeftMarginCommand(int margin_dots)
	{
		return new byte[] { 0x1D, 'L', (byte)(margin_dots & 0xFF), (byte)((margin_dots >> 8) & 0xFF) };
	}

	public static byte[] buildPrintAreaWidthCommand(int width_dots)
	{
		return new byte[] { 0x1D, 'W', (byte)(width_dots & 0xFF), (byte)((width_dots >> 8) & 0xFF) };
	}

	public static byte[] getCutCommand(int cut_mode)
	{
		byte[] command = null;

		// Modes 0, 1, 48 and 49 take no extra parameter; any other mode, such as 65 from
		// getFullCutCommand, gets a trailing zero byte, giving 1D 56 41 00.
		switch (cut_mode)
		{
			case 0:
			case 1:
			case 48:
			case 49:
				command = new byte[] { 0x1D, 0x56, (byte)cut_mode };
				break;
			default:
				command = new byte[] { 0x1D, 0x56, (byte)cut_mode, 0x00 };
				break;
		}

		return command;
	}

	/**
	 * Converts the bitmap to grey, hands it to SSImageProcessingUtils to pack one bit per pixel,
	 * and prefixes an eight-byte header with the mode, bytes per row and row count; null when that
	 * conversion reports failure or anything throws.
	 */
	public static byte[] bitmapToRasterCommand(Bitmap bitmap, int rasterMode)
	{
		byte[] image_grey_data;

		try
		{
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			// getPixels fills ARGB ints row by row, so index i is row i / w and column i % w.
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

			for(int i = 0; i < arr.length; ++i)
			{
				current_color = arr[i];

				// 灰度 = 0.299R + 0.587G + 0.114B（16位定点运算）
				current_red=(current_color >> 16) & 0xFF;
				current_green=(current_color >> 8) & 0xFF;
				current_blue=(current_color >> 0) & 0xFF;
				// The weights sum to 65536, so the shift by 16 divides back to a grey from 0 to
				// 255.
				current_grey=((current_red * 19595 + current_green * 38469 + current_blue * 7472) >> 16) & 0xFF;

				current_alpha = (current_color >> 24) & 0xFF;
				if(current_alpha==255)
				{
					current_image_pixel=(byte)current_grey;
				}
				else
				{
					// 半透明像素与白色背景混合
					current_image_pixel=(byte)((current_alpha*current_grey + (255 - current_alpha)*255 )/ 255);
				}

				image_grey_data[i] = current_image_pixel;
			}
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
			image_grey_data = null;
		}

		try
		{
			byte[] src_horizontal_msb_image_data =
					new byte[((bitmap.getWidth() + 7) / 8) * bitmap.getHeight()];
			// Rows are padded to whole bytes: 384 pixels need 48 bytes, 385 need 49.
			int src_bytes_per_line = (bitmap.getWidth() + 7) / 8;

			if (SSImageProcessingUtils.GetMonoImageHorizontalMSBDataFromGrayImageUseErrorDiffusionMethod
					(image_grey_data,
							bitmap.getWidth(),
							bitmap.getHeight(),
							bitmap.getWidth(),
							src_horizontal_msb_image_data,
							src_bytes_per_line
					))
			{
				int image_data_size = ((bitmap.getWidth() + 7) / 8)
						* bitmap.getHeight();

				byte[] command = new byte[image_data_size + 8];

				command[0] = 0x1D;
				command[1] = 0x76;
				command[2] = 0x30;
				command[3] = (byte) rasterMode;

				// Width goes out in bytes, not pixels, and height in rows, each as low byte then
				// high byte.
				command[4] = (byte) (((bitmap.getWidth() + 7) / 8 >> 0) & 0xFF);
				command[5] = (byte) (((bitmap.getWidth() + 7) / 8 >> 8) & 0xFF);
				command[6] = (byte) ((bitmap.getHeight() >> 0) & 0xFF);
				command[7] = (byte) ((bitmap.getHeight() >> 8) & 0xFF);

				image_data_size = Math.min(image_data_size, src_horizontal_msb_image_data.length);
				System.arraycopy(src_horizontal_msb_image_data, 0, command, 8, image_data_size);

				return command;
			}
			else
			{
				return null;
			}
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}

		return null;
	}
}
