/*
 * Drives a USB accessory through one serial port whose I/O runs over a ParcelFileDescriptor. The
 * port's a(Object) stores the descriptor and wraps it in an input and an output stream, reads and
 * writes pass straight through those streams, and d() closes everything. The driver and its inner
 * port share the descriptor and stream fields, so a(Object) must come before any read or write;
 * until then, and after d(), both return -1. getSupportedDevices lists the accessory ids this
 * driver claims, and ProbeTable reads that list by reflection.
 */
package com.hoho.android.usbaccessory.serial;

import android.os.ParcelFileDescriptor;

import com.hoho.android.usbserial.driver.d;
import com.hoho.android.usbserial.driver.e;

import si.telvanor.bt.log.ALog;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Communicating with FTDI USB Accessories
 *
 */
public class FtdiSerialAccessoryDriver implements d
{
	private static final String TAG = FtdiSerialAccessoryDriver.class.getName();
	private com.hoho.android.usbserial.a.a connection;
	private e port;
	/**
	 * Set by the port's a(Object) and cleared by closeHandles; both streams below wrap its
	 * descriptor.
	 */
	public ParcelFileDescriptor parcelFileDescriptor = null;
	public FileInputStream inputStream = null;
	public FileOutputStream outputStream = null;

    /**
     * UsbSerialProber.probeAccessory looks up this exact one-argument constructor by reflection,
     * so its parameter type must not change.
     */
    public FtdiSerialAccessoryDriver(com.hoho.android.usbserial.a.a connection)
    {
    	this.connection = connection;
    	port = new FtdiSerialAccessoryPort(connection, 1);
    	inputStream = null;
    	outputStream = null;
    }

    @Override
    public Object a()
    {
    	return connection;
    }

    @Override
    public List<e> b()
    {
    	// An immutable single-element list, because the driver exposes just the port built in the
    	// constructor.
    	return Collections.singletonList(port);
    }

    public void openHandles()
    {
    	ALog.verbose(TAG, "FtdiSerialAccessoryDriver.openHandles:");
    	if (parcelFileDescriptor == null)
    	{
    		ALog.warn(TAG, "FtdiSerialAccessoryDriver.openHandles: File Descriptor is NULL. Aborting.");
    	}
    	else
    	{
        	// Both streams wrap the same descriptor, so reads and writes share the one accessory
        	// channel.
        	FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        	inputStream = new FileInputStream(fileDescriptor);
        	outputStream = new FileOutputStream(fileDescriptor);
    	}
    }

    private void closeHandles()
    {
		// Each close sits in its own try, so a failure on one still lets the others close and the
		// fields be reset.
		try
		{
			if (parcelFileDescriptor != null)
			{
				parcelFileDescriptor.close();
			}
		} catch (IOException e1)
		{
			ALog.warn(TAG, "FtdiSerialAccessoryDriver.closeHandles:", e1);
		}

    	try
		{
    		if (inputStream != null)
    		{
    			inputStream.close();
    		}
		} catch (IOException e1)
		{
			ALog.warn(TAG, "FtdiSerialAccessoryDriver.closeHandles:", e1);
		}

    	try
		{
    		if (outputStream != null)
    		{
    			outputStream.close();
    		}
		} catch (IOException e1)
		{
			ALog.warn(TAG, "FtdiSerialAccessoryDriver.closeHandles:", e1);
		}

    	// Clearing the fields makes sendData and recvData return -1 and lets a later a(Object)
    	// open fresh handles.
    	parcelFileDescriptor = null;
    	inputStream = null;
    	outputStream = null;
    }

		/**
		 * Return a list of supported devices (FTDI gadgets) that are used by {@link
		 * UsbSerialProber} to auto-detect a Ftdi device.
		 *
		 * @return a list of supported devices for this driver
		 */
		public static List<AccessoryId> getSupportedDevices()
		{
			// ProbeTable.addDriver finds this method by name and invokes it with no instance, so
			// it must stay public and static; matching uses AccessoryId.equals, so an accessory's
			// strings must equal these exactly.
			final List<AccessoryId> supportedAccessories = new ArrayList<AccessoryId>();

			supportedAccessories.add(new AccessoryId("FTDI", "Android Accessory FT312D", "1.0"));
			supportedAccessories.add(new AccessoryId("FTDI", "FTDIUARTDemo", "1.0"));
			return supportedAccessories;
		}

    private class FtdiSerialAccessoryPort extends com.hoho.android.usbserial.driver.a
    {
        public FtdiSerialAccessoryPort(com.hoho.android.usbserial.a.a connection, int portNumber)
        {
            super(connection, portNumber);
        }

        @Override
        public d a()
        {
            return FtdiSerialAccessoryDriver.this;
        }

				// Address the accessory using accessory's attributes
				@Override
				public String b()
				{
					// Locale.US keeps the trailing number in ASCII digits whatever the device
					// locale is.
					return String.format(Locale.US, "/usb/accessory/%s/%s/%s_%d", b_3.a(), b_3.b(), b_3.c(), d);
				}

				@Override
				public String c()
				{
					return "Ftdi Port0";
				}

        @Override
        public void a(Object o)
        {
        	// The cast throws ClassCastException for any other type; a null argument leaves the
        	// streams null, and openHandles only logs a warning.
        	parcelFileDescriptor = (ParcelFileDescriptor)o;
        	openHandles();
        }

        @Override
        public void d()
        {
            closeHandles();
        }

        @Override
        public int a(byte[] dest, int timeoutMillis)
        {
        	// The timeout is not passed on; FileInputStream.read waits for data, end of stream or
        	// an error.
        	return recvData(dest);
        }

        @Override
        public int b(byte[] src, int timeoutMillis)
        {
        	return sendData(src);
        }

		@Override
		public void a(boolean dtr)
		{
		}

		@Override
		public void a(int baudRate, int dataBits, int stopBits, int parity)
		{
			// Packs the settings into an 8-byte record: the baud rate as four little-endian bytes,
			// then data bits, stop bits and parity at one byte each, then a zero byte. For 9600
			// baud the first four bytes are 0x80, 0x25, 0x00, 0x00. The record goes out through
			// sendData like ordinary data, and its result is not checked.
			byte[] buffer = new byte[8];
			buffer[0] = (byte)baudRate;
			buffer[1] = (byte)(baudRate>>8);
			buffer[2] = (byte)(baudRate>>16);
			buffer[3] = (byte)(baudRate>>24);
			buffer[4] = (byte)dataBits;
			buffer[5] = (byte)stopBits;
			buffer[6] = (byte)parity;
			buffer[7] = 0;

			sendData(buffer);
		}

        /**
         * Returns -1 when the stream is not open, data is null or empty, or the write throws.
         * Otherwise it returns data.length.
         */
        private int sendData(byte[] data)
        {
        	int result = -1;

        	if (outputStream == null)
        	{
        		ALog.warn(TAG, "FtdiSerialAccessoryDriver.FtdiSerialAccessoryPort.sendData: Output stream is NULL. Aborting!");
        	}
        	else if (data == null || data.length <= 0)
        	{
        		ALog.warn(TAG, "FtdiSerialAccessoryDriver.FtdiSerialAccessoryPort.sendData: Cannot send empty buffer. Aborting!");
        	}
        	else
        	{
        		try
				{
					outputStream.write(data, 0, data.length);
					result = data.length;
				} catch (IOException e)
				{
					ALog.warn(TAG, "FtdiSerialAccessoryDriver.FtdiSerialAccessoryPort.sendData: Failed to write to Out stream.", e);
				}
        	}

        	return result;
        }

        private int recvData(byte[] data)
        {
        	int result = -1;

        	if (inputStream == null)
        	{
        		ALog.warn(TAG, "FtdiSerialAccessoryDriver.FtdiSerialAccessoryPort.recvData: Input stream is NULL. Aborting!");
        	}
        	else if (data == null || data.length <= 0)
        	{
        		ALog.warn(TAG, "FtdiSerialAccessoryDriver.FtdiSerialAccessoryPort.recvData: Cannot read to null buffer. Aborting!");
        	}
        	else
        	{
        		try
				{
					// Gives the count actually read, which can be smaller than data.length, or -1
					// at end of stream; an IOException also leaves -1.
					result = inputStream.read(data, 0, data.length);
				} catch (IOException e)
				{
					ALog.warn(TAG, "FtdiSerialAccessoryDriver.FtdiSerialAccessoryPort.recvData: Failed to read from In stream.", e);
				}
        	}

        	return result;
        }
    }
}
