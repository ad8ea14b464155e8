package com.bit.rfid;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Java side of a native accessory property. The native methods act on this object, and the control
 * variants that take an output stream read buffer after the native call.
 */
public class Property {
	private int propertyId;
	private String name;
	private int error;
	private int type;
	private byte[] buffer;
	
	/* for JNI call */
	private native String property_name();
	private native float property_getval();
	private native int property_setval(float val);
	private native int property_type();
	private native int property_ctrl(int id, int... data);
	private native int property_ctrl_ex1(int id, byte[] data);
	
	/**
	 * Create a property of the local accessory.
	 * @param propertyId: property id.
	 */
	public Property(int propertyId) throws Exception {
		this.propertyId = propertyId;
		// error and type start at zero.
		error = 0;
		type = 0;
	}
	
	/**
	 * Get the name of property .
	 * @return String
	 * @throws Exception
	 */
	public String name() throws Exception {
		return property_name();
	}

	/**
	 * Get the type of property.
	 * @return int
	 * @throws Exception
	 */
	public int getType() throws Exception {
		int ret = property_type();
		CException.throwException(ret);
		
		return ret;
	}

	/**
	 * Get the value of property.
	 * @return the value(float) or negative error code(int).
	 * @throws Exception
	 */
	public float getValue() throws Exception {
		// Throws only when both the returned value and error are negative. Otherwise a negative
		// value is handed back as is, so callers check the sign themselves.
		float ret = property_getval();
		if (ret < 0 && error < 0) {
			CException.throwException((int)ret);
		}

		return ret;
	}

	/**
	 * Set a float value to the property.
	 * @param val
	 * @return 0:OK; Others:error
	 * @throws Exception
	 */
	public int setValue(float val) throws Exception {
		// The native code is returned without passing through CException, unlike in the control
		// methods.
		return property_setval(val);
	}
	
	/**
	 * Send a specific control command to local server.
	 * @param command
	 * @param input
	 * @return 0:OK; Others:error
	 * @throws Exception
	 */
	public int control(int command, int... input) throws Exception {
		int ret = property_ctrl(command, input);
		CException.throwException(ret);
		return ret;
	}
	
	
	public int control(int command, ByteArrayInputStream input)
			throws Exception {
		// Copies only the bytes available at call time.
		byte[] data = new byte[input.available()];
		input.read(data, 0, input.available());
		int ret = property_ctrl_ex1(command, data);
		CException.throwException(ret);
		return ret;
	}
	

	public int control(int command, ByteArrayOutputStream output)
			throws Exception {
		int ret = property_ctrl(command);
		CException.throwException(ret);
		// buffer is read after the native call. When it is empty, the output stream is left
		// untouched rather than reset.
		if (buffer.length > 0) {
			output.reset();
			output.write(buffer);
		}
		return ret;
	}
	
	public int control(int command, ByteArrayInputStream input, 
			ByteArrayOutputStream output) throws Exception {
		
		byte[] data = new byte[input.available()];
		input.read(data, 0, input.available());
		int ret = property_ctrl_ex1(command, data);

		CException.throwException(ret);
		
		if (buffer.length > 0) {
			output.reset();
			output.write(buffer);
		}
		
		return ret;
	}
	
	public int control(int command, int input, 
			ByteArrayOutputStream output) throws Exception {
		
		int ret = property_ctrl(command, input);

		CException.throwException(ret);
		
		if (buffer.length > 0) {
			output.reset();
			output.write(buffer);
		}
		
		return ret;
	}
}
