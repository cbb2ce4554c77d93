/*
 * Reads identity-card data through either an NFC-B/NFC-A tag or a USB reader found by vendor and
 * product id, and turns the raw result into a TwoCardInfo. The constructor checks NFC, opens USB
 * and registers this object as JNIReadTwoCard's static callback. The native reader then calls back
 * into verifyCardData for USB bulk transfers, callBackExtendIdDeviceProcess for NFC-B transceive,
 * and the progress and user-info hooks. readCard needs deviceReady, runs getTwoCardInfo, reports
 * the collected text with the elapsed time, and parses the raw bytes. Photo decoding writes
 * license files and a temporary bitmap in the app's files directory.
 */
package com.obdeLor;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.util.Log;

import com.ivsign.android.IDCReader.IDCReaderSDK;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final public class TwoGeneralCardReader implements ReadCardCallback {
	Context m_thiscontext = null;	// Context指向当前Activity
	JNIReadTwoCard jniReader = null;
	TwoCardInfo cardInfo = null;		// 身份证结构化数据
	TwoCardByteArray rawCardData = null;	// 身份证原始字节数据
	
	/**
	 * Set only by openUsbDevice; verifyCardData refuses to transfer while any of these three is
	 * null.
	 */
	UsbDeviceConnection usbConnection = null;
	UsbEndpoint readEndpoint = null;
	UsbEndpoint writeEndpoint = null;
	/**
	 * openUsbDevice picks the first attached device whose ids match both values.
	 */
	private final int vendorId = 0x051A, productId = 0x511B;
	eCardType cardType = eCardType.eUnKwon;
	
	private ActiveCallBack callBack = null;	// 实现回调接口，用以和Activity交互数据
	/**
	 * Remembers the last flag given to setServerInfo so detectCardType can replay it, together
	 * with the stored lists, after reopening USB.
	 */
	boolean serverEnabled = true;
	/**
	 * Collects the text from callBackUserInfo during one readCard; readCard resets it to "" before
	 * each native read.
	 */
	private String userInfo;
	private long lastTimestamp = -1;
	/**
	 * Becomes true whenever NFC is enabled or USB opened, and cardInfo is created at the same
	 * time, so cardInfo is non-null whenever readCard gets past this flag.
	 */
	boolean deviceReady = false;
	ArrayList<Serverinfo> primaryServers, backupServers;
	
	public TwoGeneralCardReader(Context context, ActiveCallBack cb) {
		callBack = cb;
		m_thiscontext = context;	// 传入当前Activity指针
		boolean nfc = false, usb = false;
		
		if (jniReader == null)
			jniReader = new JNIReadTwoCard(m_thiscontext);
		
		// NFC counts as available only with a non-null context and an adapter that exists and is
		// enabled.
		boolean bNfc = true;
		if (m_thiscontext == null) {
			bNfc=false;
		} else {
			NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(m_thiscontext);
			if (nfcAdapter == null) {
				bNfc=false;			
			} else {
				if (!nfcAdapter.isEnabled()) {
					bNfc=false;				
				}
			}
		}

		// do/while(false) runs exactly once.
		do {	// 对象初始化，开启Nfc访问通道
			nfc = bNfc;
			usb = openUsbDevice();
			if (nfc || usb) {
				deviceReady = true;
				cardInfo = new TwoCardInfo();
				JNIReadTwoCard.m_yzwlCallBack = this;
			}
		} while (false);
		// DeviceOpenFailed receives both flags on every construction, success included, so the
		// receiver must look at the flags to tell the outcome.
		if (null != callBack) {
			callBack.DeviceOpenFailed(nfc, usb);
		}
	}
	
	@Override
	public
	void callBackUserInfo(byte[] info) {	// 解码库结果回调
		try {
			// Each callback chunk is decoded as UTF-8, trimmed and appended, so several calls
			// during one read build a single string.
			userInfo += new String(info, 0, info.length, "UTF-8").trim();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public
	void callBackrReadProgress(int rate) {
		if (null != callBack)
			callBack.readProgress(rate);
	}
	
	/**
	 * Only the primary list is serialized and sent to the native reader, as a JSON array of
	 * objects with "ip" and "port"; the backup list is only stored for detectCardType.
	 */
	public final void setServerInfo(ArrayList<Serverinfo> priServers, ArrayList<Serverinfo> bakServers, boolean b) {
		JSONArray serverinfo = new JSONArray();
        for (int i = 0; i < priServers.size(); ++i) {
            JSONObject server = new JSONObject();
            try {
                server.put("ip", priServers.get(i).szIP);
                server.put("port", priServers.get(i).nPort);
                serverinfo.put(server);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (null != jniReader)
        	jniReader.setServerInfo(serverinfo.toString(), b);
        serverEnabled = b;
        primaryServers = priServers;
        backupServers = bakServers;
	}
	
	@Override
	public final boolean verifyCardData(boolean bRead, byte[] dataPacket) {
		int nDataLen = dataPacket.length;
		int nSent = 0, nRecv = 0;
		
		if (null == usbConnection)
			return false;
		if (null == writeEndpoint)
			return false;
		if (null == readEndpoint)
			return false;
		if (nDataLen < 65)
			return false;
		
		if (true == bRead) {
			dataPacket[0] = 0x00;
			// Reads repeat while the device returns data whose first byte is still zero, up to
			// 3000 retries; a read of zero or fewer bytes ends the loop.
			int nTry = 0;
			do {
				nRecv = usbConnection.bulkTransfer(readEndpoint, dataPacket, 64, 3000);
				if (0 < nRecv) {
					if (0 != dataPacket[0]) {
						// Moves the packet to bytes 1..n and stores n in byte 0; for a full
						// 64-byte packet, dataPacket[0] becomes 64 and the data sits at 1..64.
						System.arraycopy(dataPacket, 0, dataPacket, 1, nRecv);
						dataPacket[0] = (byte)(nRecv);
						break;
					}
					if ((++nTry) > 3000)
						break;
				}
			} while (0 < nRecv);
			// Succeeds only for a full 64-byte packet, and the same rule applies to the write
			// branch.
			return (64 == nRecv);
		} else {
			nSent = usbConnection.bulkTransfer(writeEndpoint, dataPacket, 64, 3000);
			return (64 == nSent);
		}
	}
	
	@Override
	public final boolean callBackExtendIdDeviceProcess(Object tag, byte[] dataPacket) {
		// 第一个字节表示长度
		int nLen = dataPacket[0] & 0xFF;
		boolean result = false;
	    // Byte 0 holds the command length n and bytes 1..n the command; the same buffer is cleared
	    // and then reused for the reply in the same length-prefixed layout.
	    byte[] sendData = new byte[nLen];
	    byte[] response = null;
	    System.arraycopy(dataPacket, 1, sendData, 0, nLen);
		
		//清空入参，之后将处理结果填充到入参
		for (int i = 0; i < nLen + 1; ++i) {
			dataPacket[i] = 0x00;
		}

		if (null == tag)
			return false;
		NfcB nfcb = (NfcB) tag;
		if (null == nfcb)
			return false;
		
		try {
			// An IOException leaves response null, and that null goes on to JNIReadTwoCard.isZero.
			response= nfcb.transceive(sendData);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (false == JNIReadTwoCard.isZero(response)) {
			if (response.length > 2) {
				// tag射频卡短数据帧结束符，去掉
				if (0x90 == (response[response.length - 3] & 0xFF)
						&& 0x00 == (response[response.length - 2] & 0xFF)
						&& 0x00 == (response[response.length - 1] & 0xFF)) {
					dataPacket[0] = (byte) (response.length - 1);
				} else {
					dataPacket[0] = (byte) (response.length);
				}
			} else {
				dataPacket[0] = (byte) (response.length);
			}
			
			// Reading back with & 0xFF keeps prefixes from 128 to 255 positive.
			nLen = dataPacket[0] & 0xFF;
			try {
				System.arraycopy(response, 0, dataPacket, 1, nLen);
			} catch (Exception e) {
				// A copy that does not fit the buffer is only logged, and result is still set to
				// true.
				Log.e("YZWL_CARD_DRIVER", "读数据异常："+e.getMessage());
			}
			result = true;
		}
		return result;
	}
	
	// 读取身份证卡信息
	public int readCard(String appKey, Intent intent){
		int nRet = 41;
		if (!deviceReady)
			return nRet;
		if (null == jniReader)
			return nRet;
		
		boolean bNfc = false;
		Object tag = null;
		NfcB nfcb = null;

		if (null != intent ) {
			//new Activity取得NfcB操作权
			Tag tmpTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			// 获取一个NfcB卡片对象
			nfcb = NfcB.get(tmpTag);
			// Tags without NfcB support fall back to NfcA, and the connected NfcA object is handed
			// to the native reader as the tag.
			if (null == nfcb) {
				NfcA nfca = NfcA.get(tmpTag);
				if (null == nfcb)
					return nRet;
				try {
					nfca.connect();
					if (!nfca.isConnected()) {
						return nRet;
					}
				} catch (IOException e) {
					e.printStackTrace();
					return nRet;
				}
				tag = nfca;
			} else {
				try {
					nfcb.connect();
					if (!nfcb.isConnected()) {
						return nRet;
					}
				} catch (IOException e) {
					e.printStackTrace();
					return nRet;
				}
				tag = nfcb;
			}
			bNfc = true;
		}
		
		cardInfo.Zero();
		// The raw buffer object is created once and reused by every later read.
		if (rawCardData == null)
			rawCardData = new TwoCardByteArray();
		
		long startTime = System.currentTimeMillis();
		userInfo = "";
		boolean ret = jniReader.getTwoCardInfo(tag, m_thiscontext, appKey, rawCardData, bNfc);
		long endTime = System.currentTimeMillis();
		if (null != callBack) {
			// The reported text is the collected user info plus ":" and the elapsed milliseconds,
			// for example "abc:1532".
			userInfo += (":" + String.valueOf(endTime - startTime));
			callBack.setUserInfo(userInfo);
		}
		
		// Closes the NfcB connection after the read, whether it succeeded or not.
		if (nfcb != null && nfcb.isConnected()) {				
			try {
				nfcb.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		
		if (ret) { // 读取身份证信息成功
			cardInfo = parseCardInfo(rawCardData);
			nRet = 90;
		} else {
			// 读取身份证信息失败：身份证信息读取失败，请重新放置身份证再试一次
			nRet = 41; // 读卡失败
		}

		return nRet;
	}
	
	/**
	 * Always returns eTwoGeneralCard. With a null Intent and no open USB channel, it retries
	 * openUsbDevice and repeats the constructor's readiness steps, then resends the stored server
	 * settings.
	 */
	eCardType detectCardType(Intent intent) {
		if (null == intent) {
			if (null != usbConnection && null != readEndpoint && null != writeEndpoint)
				return eCardType.eTwoGeneralCard;
			if (openUsbDevice()) {
				deviceReady = true;
				cardInfo = new TwoCardInfo();
				JNIReadTwoCard.m_yzwlCallBack = this;
				setServerInfo(primaryServers, backupServers, serverEnabled);
			}
		}
		return eCardType.eTwoGeneralCard;
	}
	
	private static boolean copyStreamToFile(InputStream inputStream,
			String filePath) {
		// An existing target file is never overwritten. A null stream or any I/O error returns
		// false, closes both streams and leaves no partial file behind.
		boolean ret = false;
		File file = new File(filePath);

		if (!file.exists()) {
			OutputStream output = null;
			try {
				output = new FileOutputStream(filePath);
				byte[] buffer = new byte[1024];
				int length;

				// Copies in 1024-byte chunks until read returns zero or less.
				while ((length = inputStream.read(buffer)) > 0) {
					output.write(buffer, 0, length);
				}

				inputStream.close();
				output.close();

				ret = true;
			} catch (Exception e) {
				try {
					if (null != output)
						output.close();
					if (null != inputStream)
						inputStream.close();
				} catch (IOException ex) {
				}
				file.delete();
			}
		} else {
			ret = true;
		}

		return ret;
	}
	
	/**
	 * Returns true once an interface is claimed, even if an endpoint lookup gave null;
	 * verifyCardData checks the endpoints separately.
	 */
	boolean openUsbDevice() {
		if (null == m_thiscontext)
			return false;
		boolean bRet = false;
		UsbDevice usbDevice = null;
		
		// 利用broadcast请求USB访问权限
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				m_thiscontext, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
		
		// 获得UsbManager对象
		UsbManager manager = (UsbManager)m_thiscontext.getSystemService(Context.USB_SERVICE);
		if (null == manager)
			return bRet;
		
		// 获得设备列表
		HashMap<String, UsbDevice> deviceList = manager.getDeviceList();

		// 遍历设备链表，找出我们的USB卡
		if (!deviceList.isEmpty()) {
			for (UsbDevice device : deviceList.values()) {
				if (this.vendorId == device.getVendorId() && this.productId == device.getProductId()) {
					usbDevice = device;
					break;
				}
			}
		}
		
		// 是否找到我们希望的设备对象
		if (null == usbDevice)
			return bRet;
		
		// 是否有接口可用
		if (0 >= usbDevice.getInterfaceCount())
			return bRet;
		
		// 获取设备接口
		UsbInterface usbInterface = usbDevice.getInterface(0);
		if (null == usbInterface)
			return bRet;
		
		// 用户是否对我们的设备有权限
		if (false == manager.hasPermission(usbDevice))
			manager.requestPermission(usbDevice, pendingIntent);		// 该代码执行后，系统弹出一个对话框，请求用户授予我们访问设备的权限。
		
		UsbDeviceConnection usbDeviceConnection = null;
		if (manager.hasPermission(usbDevice)) {
			// 打开设备，获取 UsbDeviceConnection 对象，连接设备，用于后面的通讯
			usbDeviceConnection = manager.openDevice(usbDevice);
		}
		
		if (null == usbDeviceConnection)
			return bRet;
		
		// Passing true forces the claim even if a kernel driver holds the interface; on failure
		// the new connection is closed and usbConnection keeps its previous value.
		if (usbDeviceConnection.claimInterface(usbInterface, true)) {
			this.usbConnection = usbDeviceConnection;
		} else {
			usbDeviceConnection.close();
		}
		
		if (null == usbConnection)
			return bRet;
		
		// 至此，我们获取到了设备对象和连接对象，剩下的就可以使用这2个对象进行通讯了
		// 以下是获取设备对象上的端点，用于send和read
		if (null != usbInterface.getEndpoint(1)) {
			writeEndpoint = usbInterface.getEndpoint(1);	// 1为输出
		}
		
		if (null != usbInterface.getEndpoint(0)) {
			readEndpoint = usbInterface.getEndpoint(0);	// 0为输入
		}
		
		return true;
	}
	
	/**
	 * Text fields are decoded as UTF-16LE and trimmed, except SNID and DNID, which use the
	 * platform default charset. Only UnsupportedEncodingException is caught here, so other parsing
	 * exceptions reach the caller.
	 */
	private TwoCardInfo parseCardInfo(TwoCardByteArray bRawData) {
		TwoCardInfo twocardinfo = new TwoCardInfo();

		try {
			// 卡系列号
			twocardinfo.szSNID = new String(bRawData.arrSNID).trim();
			// 设备编号
			twocardinfo.szDNID =  new String(bRawData.arrDNID).trim();
			// 证件号码
			twocardinfo.szTwoIdNo = new String(bRawData.arrTwoIdNo, 0, bRawData.arrTwoIdNo.length,"UTF-16LE").trim();
			// 姓名
			twocardinfo.szTwoIdName = new String(bRawData.arrTwoIdName, 0, bRawData.arrTwoIdName.length,"UTF-16LE").trim();
			// 证件地址
			twocardinfo.szTwoIdAddress = new String(bRawData.arrTwoIdAddress, 0,bRawData.arrTwoIdAddress.length,"UTF-16LE").trim();
			// 证件有效期起始日期
			twocardinfo.szTwoIdValidityPeriodBegin = new String(bRawData.arrTwoIdValidityPeriodBegin, 0,bRawData.arrTwoIdValidityPeriodBegin.length,"UTF-16LE").trim();
			// 证件有效期结束日期
			twocardinfo.szTwoIdValidityPeriodEnd = new String(bRawData.arrTwoIdValidityPeriodEnd, 0,bRawData.arrTwoIdValidityPeriodEnd.length,"UTF-16LE").trim();
			// 出生日期
			twocardinfo.szTwoIdBirthday = new String(bRawData.arrTwoIdBirthday, 0,bRawData.arrTwoIdBirthday.length,"UTF-16LE").trim();
			String bdayS = twocardinfo.szTwoIdBirthday;
			// Expects eight digits YYYYMMDD: "19900102" becomes "1990年01月02日".
			twocardinfo.szTwoIdBirthdayL = bdayS.substring(0, 4)+"年"+bdayS.substring(4, 6)+"月"+bdayS.substring(6, 8)+"日";
			
			// 民族
			String nation = new String(bRawData.arrTwoIdNation, 0,bRawData.arrTwoIdNation.length,"UTF-16LE").trim();
			// An empty nation field yields an empty name and code 0 instead of parsing.
			if (nation.isEmpty()) {
				twocardinfo.szTwoIdNation = "";
				twocardinfo.nTwoIdNation = 0;
			} else {
			// The field is parsed as an integer, so "01" maps to 1 and "汉"; any code not listed
			// becomes "未识别".
			switch (Integer.parseInt(nation)) {
            case 97:
              nation = "其他";
              break;
            		 
            case 1:
            	nation = "汉";
				break;
				
			case 2:
				nation = "蒙古";
				break;
				
			case 3:
				nation = "回";
				break;
				
			case 4:
				 nation = "藏";
				break;
				
			case 5:
				nation = "维吾尔";
				break;
				
			case 6:
				nation = "苗";
				break;
				
			case 7:
				nation = "彝";
				break;
				
			case 8:
				nation = "壮";
				break;
				
			case 9:
				nation = "布依";
				break;
				
			case 10:
				nation = "朝鲜";
			    break;
				
			case 11:
				nation = "满";
				break;
				
			case 12:
				nation = "侗";
				break;
				
			case 13:
				nation = "瑶";
				break;
				
			case 14:
				nation = "白";
				break;
				
			case 15:
				nation = "土家";
				break;
				
			case 16:
				nation = "哈尼";
				break;
				
			case 17:
				nation = "哈萨克";
				break;
				
			case 18:
				nation = "傣";
				break;
				
			case 19:
				nation = "黎";
				break;
				
			case 20:
				nation = "傈僳";
				break;
				
			case 21:
				nation = "佤";
				break;
				
			case 22:
				nation = "畲";
				break;
				
			case 23:
				nation = "高山";
				break;
				
			case 24:
				nation = "拉祜";
				break;
				
			case 25:
				nation = "水";
				break;
				
			case 26:
				nation = "东乡";
				break;
				
			case 27:
				nation = "纳西";
				break;
				
			case 28:
				nation = "景颇";
				break;
				
			case 29:
				nation = "柯尔克孜";
				break;
				
			case 30:
				nation = "土";
				break;
				
			case 31:
				nation = "达斡尔";
				break;
				
			case 32:
				nation = "仫佬";
				break;
				
			case 33:
				nation = "羌";
				break;
				
			case 34:
				nation = "布朗";
				break;
				
			case 35:
				nation = "撒拉";
				break;
				
			case 36:
				nation = "毛南";
				break;
				
			case 37:
				nation = "仡佬";
				break;
				
			case 38:
				nation = "锡伯";
				break;
				
			case 39:
				nation = "阿昌";
				break;
				
			case 40:
				nation = "普米";
				break;
				
			case 41:
				nation = "塔吉克";
				break;
				
			case 42:
				nation = "怒";
				break;
				
			case 43:
				nation = "乌孜别克";
				break;
				
			case 44:
				nation = "俄罗斯";
				break;
				
			case 45:
				nation = "鄂温克";
				break;
				
			case 46:
				nation = "德昂";
				break;
				
			case 47:
				nation = "保安";
				break;
				
			case 48:
				nation = "裕固";
				break;
				
			case 49:
				nation = "京";
				break;
				
			case 50:
				nation = "塔塔尔";
				break;
				
			case 51:
				nation = "独龙";
				break;
				
			case 52:
				nation = "鄂伦春";
				break;
				
			case 53:
				nation = "赫哲";
				break;
				
			case 54:
				nation = "门巴";
				break;
				
			case 55:
				nation = "珞巴";
				break;
				
			case 56:
				nation = "基诺";
				break;
				
			case 59:
				nation = "穿青人";
				break;
				
			case 95:
				nation = "摩梭人";
				break;
				
			case 98:
				nation = "外国血统中国籍人士";
				break;

			default:
				nation = "未识别";
				break;
			}
			twocardinfo.szTwoIdNation = nation;
			// Stores the same numeric code that chose the name above.
			twocardinfo.nTwoIdNation = Integer.parseInt(new String(bRawData.arrTwoIdNation, 0,bRawData.arrTwoIdNation.length,"UTF-16LE").trim());
			}

			// 签发机关
			twocardinfo.szTwoIdSignedDepartment = new String(bRawData.arrTwoIdSignedDepartment, 0,bRawData.arrTwoIdSignedDepartment.length,"UTF-16LE").trim();
			
			// 性别(1为男，其他为女)
			String sex = new String(bRawData.arrTwoIdSex, 0,bRawData.arrTwoIdSex.length,"UTF-16LE").trim();
			// Only "1" gives 男 and every other value gives 女, while the numeric field stores the
			// parsed digit itself.
			if (sex.equals("1")) {
				twocardinfo.szTwoIdSex = "男";
			} else {
				twocardinfo.szTwoIdSex = "女";
			}
			twocardinfo.nTwoIdSex=Integer.parseInt(sex);
			
			// 指纹
			twocardinfo.arrTwoIdFingerprint = new byte[bRawData.arrTwoIdFingerprint.length];
			System.arraycopy(bRawData.arrTwoIdFingerprint,0,twocardinfo.arrTwoIdFingerprint,0,bRawData.arrTwoIdFingerprint.length);
			// 港澳号码
			twocardinfo.szTwoOtherNO = new String(bRawData.arrTwoOtherNO, 0,bRawData.arrTwoOtherNO.length,"UTF-16LE").trim();
			// 签注次数			
			twocardinfo.szTwoSignNum = new String(bRawData.arrTwoSignNum, 0,bRawData.arrTwoSignNum.length,"UTF-16LE").trim();
			// 备注1
			twocardinfo.szTwoRemark1 = new String(bRawData.arrTwoRemark1, 0,bRawData.arrTwoRemark1.length,"UTF-16LE").trim();
			// 证件类型
			twocardinfo.szTwoType = new String(bRawData.arrTwoType, 0,bRawData.arrTwoType.length,"UTF-16LE").trim();
			// 备注2
			twocardinfo.szTwoRemark2 = new String(bRawData.arrTwoRemark2, 0,bRawData.arrTwoRemark2.length,"UTF-16LE").trim();

			// 使用解码库解码照片数据
		    String mrPath = m_thiscontext.getApplicationContext().getFilesDir().getAbsolutePath();
			boolean makeflag = false;
			// 如果 filePath 所指的Directory不存在，则创建这个Directory
			File file = new File(mrPath);
			// An existing directory is treated as usable, so makeflag becomes true on this path.
			if (file.exists()) {
				System.out.println("创建目录失败，目标目录已存在！");
				makeflag = true;
			} else {
				String dirPath = mrPath;
				if (!dirPath.endsWith(File.separator)) {
					dirPath = dirPath + File.separator;
				}
				// 创建目录
				if (file.mkdirs()) {
					System.out.println("创建目录成功！" + dirPath);
					makeflag = true;
				} else {
					System.out.println("创建目录失败！");
					makeflag = false;
				}
			}

			if (makeflag) {
				String mrPhotoPath = null;

				mrPhotoPath = mrPath + "/zp.bmp";

				// Any old zp.bmp is deleted first, so the exists check after decoding only sees
				// this read's bitmap.
				if (new File(mrPhotoPath).exists()) {
					new File(mrPhotoPath).delete();
				}

				InputStream baseIS = this.getClass().getResourceAsStream(
								"/res/raw/base.dat");
				// The resource files are copied only when missing, because copyStreamToFile keeps
				// an existing target.
				copyStreamToFile(baseIS, mrPath + "/base.dat");

				InputStream licenseIS = this.getClass()
						.getResourceAsStream("/res/raw/license.lic");
				copyStreamToFile(licenseIS, mrPath + "/license.lic");

				// do/while(false) lets each failed step break straight to the bitmap cleanup.
				do {
					try {
						// 初始化解码库，授权文件base.dat、license.lic位于该目录下；返回0表示成功
						int authRet = IDCReaderSDK.wltInit(mrPath + "/");

						// wltInit returns 0 on success; any other value skips the photo.
						if (0 != authRet) {
							break;
						}

						// 获取解码后的照片数据
						byte[] setSize = { 0x05, 0x00, 0x01, 0x00, 0x5B, 0x03,
								0x33, 0x01, 0x5A, (byte) 0xB3, 0x1E, 0x00 };
						int getRet = 0;
						// setSize is passed unchanged to wltGetBMP, and only a return value of 1
						// counts as success; the code then reads the bitmap from zp.bmp.
						getRet = IDCReaderSDK.wltGetBMP(bRawData.arrTwoIdPhoto,
								setSize);

						if (1 != getRet) {
							break;
						}

						// 读取解码生成的位图文件
						File fbmpphoto = new File(mrPhotoPath);
						if (fbmpphoto.exists()) {
							try {
								// The array is sized to the file length and filled with a single
								// read call.
								twocardinfo.arrTwoIdPhoto = new byte[(int) fbmpphoto
										.length()];
								File bmpphoto = new File(mrPhotoPath);
								FileInputStream bmpinputsteam = new FileInputStream(
										bmpphoto);
								bmpinputsteam.read(twocardinfo.arrTwoIdPhoto);
								bmpinputsteam.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					} catch (Exception e) {
					}

				} while (false);

				// The bitmap is removed after the read, so the photo exists only in arrTwoIdPhoto.
				if (new File(mrPhotoPath).exists()) {
					new File(mrPhotoPath).delete();
				}
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return twocardinfo;
	}
}
