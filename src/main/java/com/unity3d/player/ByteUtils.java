/*
 * Converts between hex text and byte arrays. stringToBytes parses each two-character pair as one
 * base-16 byte and returns an empty array for odd-length input; byteToString writes each byte as
 * two uppercase hex digits. Example: "0AFF" gives bytes 0x0A and 0xFF, which convert back to
 * "0AFF".
 */
package com.unity3d.player;

//这一段是字节数组与字符串互转的方法。
public class ByteUtils {
    //将16进制字符串转换为字节数组：
    public static byte[] stringToBytes(String mString){
        //判断是否为偶数位
        if(mString.length()%2==0){
            byte[] bytes = new byte[mString.length() / 2];
            for (int i = 0; i < mString.length(); i = i + 2) {
                String mStr = "" + mString.charAt(i) + "" + mString.charAt(i + 1);
                // A pair that is not hex makes parseInt throw NumberFormatException; "FF" parses
                // to 255 and becomes -1 after the byte cast.
                bytes[i / 2] = (byte) Integer.parseInt(mStr, 16);
            }
            return bytes;
        }else{
            return new byte[0];
        }
    }

    //将字节数组转为16进制字符串
    public static String byteToString(byte[] bytes) {
        StringBuffer sb=new StringBuffer();
        for (byte b : bytes) {
            // Masking with 0xFF stops sign extension, so -1 prints as "FF" rather than "FFFFFFFF".
            String str=Integer.toHexString(b&0xFF).toUpperCase();
            if(str.length()<2)
            {
                sb.append("0"+str);
            }else{
                sb.append(str);
            }
        }
        return sb.toString();
    }
}
