package com.bit.rfid;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class Service {
    private int serviceId;
    private byte buffer[];
    @SuppressWarnings("unused")
    private String name;
    @SuppressWarnings("unused")
    private int type;
    @SuppressWarnings("unused")
    private int error;

    public Service(int serviceId) throws Exception {
    	this.serviceId = serviceId;
    	this.error = 0;
    }

    /**
    * 获取服务名称
    * 
    * @return String
    * @throws Exception 
    */
    public String name() throws Exception {
        // Unlike the other getters, this result is not passed to CException.throwException.
        return service_name();
    }

    /**
    * 获取服务类型
    * 
    * @return int
    * @throws Exception 
    */
    public int getType() throws Exception {
        int service_type = service_type();
        CException.throwException(service_type);
        return service_type;
    }

    /**
    * 获取指定序号的属性
    * 
    * @return Property。
    * @throws Exception 
    */
    public Property getProperty(int index) throws Exception {
    	// The same int is checked as a status and then used to build the Property.
    	int ret = service_getppe(index);
    	
        CException.throwException(ret);
        
    	return new Property(ret);
    }

    /**
    * 获取所有属性的个数
    * 
    * @return int
    * @throws Exception 
    */
    public int getPropertyCount() throws Exception {
        int service_ppecnt = service_ppecnt();
        CException.throwException(service_ppecnt);
        return service_ppecnt;
    }

    /**
    * 通用控制方法
    * 
    * @param cmd 命令
    * @param ... args 请求参数
    * @return int 0成功
    * @throws Exception 
    */
    public int control(int cmd,int... args) throws Exception {
    	int ret = service_ctrl(cmd,args);
        CException.throwException(ret);
        return ret;
    }

    /**
    * 通用控制方法
    *  write only
    * @param cmd 命令
    * @param input 输入参数
    * @return int 0成功
    * @throws Exception 
    */
    public int control(int cmd,ByteArrayInputStream input) throws Exception
    {
        // available() on a ByteArrayInputStream is the remaining byte count. This read consumes
        // the stream, so the caller's input is empty afterwards.
        byte[] buf = new byte[input.available()];
        input.read(buf,0,input.available());
    	int ret = service_ctrl_ex1(cmd,buf);
        CException.throwException(ret);
        return ret;
    }

    /**
    * 通用控制方法
    *  read only
    * @param cmd 命令 
    * @param output 返回数据。
    * @return int 0成功
    * @throws Exception 
    */
    public int control(int cmd,ByteArrayOutputStream output) throws Exception
    {
    	// The native call is expected to fill this.buffer. Nothing in this class assigns it, so
    	// buffer holds whatever the latest native call left.
    	int ret = service_ctrl(cmd);
        CException.throwException(ret);
        // When the result is empty, output is neither reset nor written, so it keeps its earlier
        // contents.
        if(this.buffer.length>0){
            output.reset();
            output.write(this.buffer);
        }
        return ret;
    }

    /**
    * 通用控制方法
    *  read / write
    * @param cmd 命令
    * @param input 输入参数
    * @param output 返回数据。
    * @return int 0成功
    * @throws Exception 
    */
    public int control(int cmd, ByteArrayInputStream input,ByteArrayOutputStream output) throws Exception
    {
        // The input is drained the same way as in the write-only form.
        byte[] buf = new byte[input.available()];
        input.read(buf,0,input.available());
    	int ret = service_ctrl_ex1(cmd,buf);
        CException.throwException(ret);
        if(this.buffer.length>0){
            output.reset();
            output.write(this.buffer);
        }
        return ret;
    }

    /**
    * 通用控制方法
    *  read only/可控制单元
    * @param cmd 命令
    * @param arg 参数
    * @param output 返回数据。
    * @return int 0成功
    * @throws Exception 
    */
    public int control(int cmd,int arg,ByteArrayOutputStream output) throws Exception
    {
    	int ret = service_ctrl(cmd,arg);
        CException.throwException(ret);
        if(this.buffer.length>0){
            output.reset();
            output.write(this.buffer);
        }
        return ret;
    }

    private native int service_getppe(int index);
    private native String service_name();
    private native int service_type();
    private native int service_ppecnt();
    private native int service_ctrl(int cmd,int...args);
    private native int service_ctrl_ex1(int cmd, byte[] input);
}
