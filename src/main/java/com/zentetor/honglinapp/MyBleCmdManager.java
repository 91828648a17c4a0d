/*
 * Builds byte frames for a BLE command protocol and splits firmware update data into chunks. One
 * shared instance holds the usable write size, the update image and its cached chunk list. Frames
 * get a six-byte header (leading 0xa3, 16-bit little-endian serial, flag byte, 16-bit
 * little-endian length) and are then passed through CRC16Util.getData. For an update, setOtadata
 * must run first; getOtaSubDataArr then splits the image, and duobaoController reports chunk count
 * and total size.
 */
package com.zentetor.honglinapp;

import android.util.Log;

import com.zentetor.honglinapp.util.CRC16Util;
import com.zentetor.honglinapp.util.CommandModel;

import java.util.ArrayList;
import java.util.List;

public class MyBleCmdManager {

    private static MyBleCmdManager instance = null;
    /**
     * Bytes available per write; chunking and long command payloads are sized from it.
     */
    public int mtu = 236;
    public int otaSubDataIndex = 0;
    public byte[] otaDatas;
    public List<byte[]> otaSubDataArr;

    public static synchronized MyBleCmdManager getInstance() {
        if (instance == null) {
            instance = new MyBleCmdManager();
        }
        return instance;
    }
    /**
     * mtu size
     * @param mtu
     */
    public void setMtu(int mtu){
        // Keeps 8 bytes less than the value given, e.g. 244 becomes 236, the default.
        this.mtu = mtu - 8;
    }

    /**
     * header data
     * @param data
     * @param index
     */
    public byte[] appendBleHeaderData(byte[] data, int index, boolean ack){
        // Only the low 16 bits of index and length are kept. Example: index 0x0102, ack true, 3
        // data bytes gives a3 02 01 80 03 00 followed by the data.
        int len = data.length;
        int allLen = 6 + data.length;
        byte[] result = new byte[allLen];
        result[0] = (byte)0xa3;
        result[1] = (byte)(index&0xff);
        result[2] = (byte)((index >> 8)&0xff);
        result[3] = ack?(byte)0x80:0x0;
        result[4] = (byte)((len)&0xff);
        result[5] = (byte)((len >> 8)&0xff);
        for (int i = 0; i < data.length; i++){
            result[i + 6] = data[i];
        }
        return CRC16Util.getData(result);
    }

    /**
     * ack return data
     * @param serial 表示回复哪一个包的数据，与接收到的包的serialNumber一致
     * @param isSuccess 判断是否上一条的控制命令执行成功
     * @param cmdm 命令的定义，cmdModel中的cmd
     */
    public byte[] appendAckData(int serial,boolean isSuccess,CommandModel cmdm){
        // Success gives 8 bytes with payload length 2 and two zero bytes; failure gives 11 bytes
        // with payload length 5 carrying 1, parentCommand, 0, command, 0. cmdm is only read on
        // failure.
        int allLen;
        if (isSuccess) {
            allLen = 8;
        }else{
            allLen = 11;
        }
        byte[] data = new byte[allLen];
        data[0] = (byte)0xa3;
        data[1] = (byte)(serial&0xff);
        data[2] = (byte)((serial >> 8)&0xff);
        data[3] = (byte)0x50;
        if (isSuccess) {
            data[4] = (byte)2;
            data[5] = (byte)0;
            data[6] = (byte)(0&0xFF);
            data[7] = (byte)((0>>8)&0xFF);
        }else{
            data[4] = (byte)5;
            data[5] = (byte)0;
            data[6] = (byte)1;
            data[7] = (byte)(cmdm.parentCommand);
            data[8] = (byte)0;
            data[9] = (byte)(cmdm.command);
            data[10] = (byte)0;
        }
        return CRC16Util.getData(data);
    }

    /**
     * Builds a 14-byte frame with flag 0xc0 and payload length 8; idata must hold at least 4
     * bytes, which are copied ahead of four fixed bytes.
     */
    public byte[] appendLongAckData(int serial,byte[] idata,CommandModel cmdm){

        int allLen = 6 + 8;
        byte[] data = new byte[allLen];
        data[0] = (byte)0xa3;
        data[1] = (byte)(serial&0xff);
        data[2] = (byte)((serial >> 8)&0xff);
        data[3] = (byte)0xc0;
        data[4] = (byte)8;
        data[5] = (byte)0;
        for(int i = 0; i< 4;i++){
            data[i+6] = idata[i];
        }
        data[10] = (byte)0x88;
        data[11] = (byte)19;
        data[12] = (byte)0;
        data[13] = (byte)0;
        return CRC16Util.getData(data);
    }

    /**
     * create comand data
     * @param dm
     * @param data
     */
    public byte[] getValueHeaderDataWithcmd(CommandModel dm, byte[] data){
        // Up to 127 bytes the first byte is length + 3; longer payloads use 0x80 ORed with the
        // count of length bytes, followed by those bytes little-endian. Example: 300 bytes gives
        // index 2, so the header starts 82 2c 01, then parentCommand, 0, command.
        byte[] headerData = new byte[8];
        int index = 0;
        if (data.length > 127) {
            int temp = data.length;
            while (temp > 0) {
                temp >>= 8;
                index++;
            }
            headerData[0] = (byte) (0x80 | (index & 0x7F));
            temp = data.length;
            for (int i = 0; i < index; i++) {
                headerData[i + 1] = (byte)((temp >> (8*i))&0xFF);
            }
        }else{
            headerData[0] = (byte)(0+ data.length + 3);
        }
        headerData[1+index] = (byte)dm.parentCommand;
        headerData[2+index] = (byte)0;
        headerData[3+index] = (byte)dm.command;

        byte[] result = null;
        // A long payload that does not fit is cut to mtu - 4 - index bytes in a frame of exactly
        // mtu bytes; the caller must send the rest. Example: mtu 236, 300 bytes, index 2 gives 230
        // data bytes.
        if (data.length > 127 && data.length > (mtu-4 - index)) {
            result = new byte[mtu];
            for (int i = 0 ; i < 4 + index; i++){
                result[i] = headerData[i];
            }
            for (int i = 0; i < mtu-4-index;i++){
                result[i+4+index] = data[i];
            }
        }else {
            result = new byte[4+index +data.length];
            for (int i = 0 ; i < 4 + index; i++){
                result[i] = headerData[i];
            }
            for (int i = 0; i < data.length;i++){
                result[index +i+4] = data[i];
            }
        }
        return result;
    }


    public byte[] setCommandData3(CommandModel commandModel, byte[] data) {
        return getValueHeaderDataWithcmd(commandModel,data);
    }



    /**
     * Payload is the chunk count then the image size, each 32-bit little-endian, framed with
     * serial 0 and the ack flag; builds the chunk list if it is not cached yet.
     */
    public byte[] duobaoController(){
        int oLen =otaDatas.length;
        int count = getInstance().getOtaSubDataArr().size();
        Log.i("4", "总包数="+count +"总数据大小="+oLen);
        byte[] resData = new byte[8];
        resData[0] = (byte)(count & 0xFF);
        resData[1] = (byte)((count >> 8) & 0xFF);
        resData[2] = (byte)((count >> 16) & 0xFF);
        resData[3] = (byte)((count >> 24) & 0xFF);
        resData[4] = (byte)(oLen & 0xFF);
        resData[5] = (byte)((oLen >> 8) & 0xFF);
        resData[6] = (byte)((oLen >> 16) & 0xFF);
        resData[7] = (byte)((oLen >> 24) & 0xFF);

        return getInstance().appendBleHeaderData(resData,0,true);
    }

    /**
     * Clearing the cache makes the next getOtaSubDataArr re-split the new image. With
     * isAddCheckValue the first 4096 bytes are dropped, so the input must be at least that long.
     */
    public void setOtadata(byte[] updateData,boolean isAddCheckValue){
        otaSubDataArr = null;
        if (isAddCheckValue) {
            otaDatas = new byte[updateData.length - 4096];
            for(int i = 0; i < otaDatas.length; i++){
                otaDatas[i] = updateData[i+4096];
            }
        }else{
            otaDatas = new byte[updateData.length];
            for(int i = 0; i < otaDatas.length; i++){
                otaDatas[i] = updateData[i];
            }
        }
    }

    /**
     * 数据拆包
     */
    public List<byte[]> getOtaSubDataArr(){
        // The list is built once per setOtadata; a later setMtu does not re-split it.
        if (otaSubDataArr == null) {
            otaSubDataArr = new ArrayList<byte[]>();
            int allLen = otaDatas.length;
            int index = 0;
            int tempLen = allLen;
            while (tempLen > 0) {
                tempLen >>= 8;
                index++;
            }
            index += 1;
            // index becomes the long-form command header size (length bytes + 1 + 3), so the first
            // chunk leaves room for it and later chunks take a full mtu. Example: 1000 bytes, mtu
            // 236 gives index 6 and chunks of 230, 236, 236, 236 and 62.
            index += 3;

            int i = 0;
            int end = 0;
            while (i < allLen) {
                if (i == 0) {
                    end = i + mtu - index;
                }else{
                    end = i + mtu;
                }

                // The final chunk takes whatever remains.
                if (end < allLen) {
                    byte[] oneData = new byte[end - i];
                    System.arraycopy(otaDatas, i, oneData, 0, oneData.length);
                    otaSubDataArr.add(oneData);
                }else {
                    byte[] oneData = new byte[allLen - i];
                    System.arraycopy(otaDatas, i, oneData, 0, oneData.length);
                    otaSubDataArr.add(oneData);
                }
                i = end;
            }
        }

        return otaSubDataArr;
    }
}
