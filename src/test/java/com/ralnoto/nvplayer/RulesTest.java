package com.ralnoto.nvplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that login, play and the saved list rest on. */
public class RulesTest extends AppScreens {

	@Test
	public void addressesDecideTheServerType() {
		assertTrue(Functions.isIpAddress("10.77.0.2"));
		assertFalse(Functions.isIpAddress("10.77.0"));
		assertFalse(Functions.isIpAddress("10.77.0.256"));
		assertFalse(Functions.isIpAddress("cam.example.org"));
		assertTrue(Functions.isLanIP("172.16.0.1"));
		assertTrue(Functions.isLanIP("172.31.255.255"));
		assertFalse(Functions.isLanIP("172.32.0.1"));
		assertTrue(Functions.isLanIP("192.168.1.1"));
		assertFalse(Functions.isLanIP("192.169.1.1"));
		assertFalse(Functions.isLanIP("203.0.113.10"));
		assertFalse(Functions.hasDot("lancam"));
	}

	@Test
	public void numbersAreLittleEndian() {
		byte[] buffer = new byte[8];
		Functions.IntToBytes(658, buffer, 1);
		assertArrayEquals(new byte[] { 0, (byte) 0x92, 2, 0, 0, 0, 0, 0 }, buffer);
		Functions.IntToBytes(-11, buffer, 4);
		assertEquals(-11, Functions.BytesToInt(buffer, 4));
		assertEquals(404, Functions.BytesToShort(new byte[] { (byte) 0x94, 1 }, 0));
	}

	@Test
	public void savedServersComeNewestFirstAndAreFoundByServer() {
		assertNull(DatabaseManager.GetServerInfos(5));
		DatabaseManager.AddServerInfo(new ServerInfo(-1, true, "A", "10.0.0.1", 8800, "admin", ""));
		DatabaseManager.AddServerInfo(new ServerInfo(-1, false, "B", "10.0.0.2", 8800, "admin", ""));
		ServerInfo[] two = DatabaseManager.GetServerInfos(5);
		assertEquals(2, two.length);
		assertEquals("B", two[0].strName);
		assertTrue(two[1].bIsMRMode);
		assertEquals(1, DatabaseManager.GetServerInfos(1).length);
		assertTrue(DatabaseManager.IsInfoExist(new ServerInfo(0, false, "other", "10.0.0.1", 1, "", "")));
		assertFalse(DatabaseManager.IsInfoExist(new ServerInfo(0, false, "A", "10.0.0.3", 8800, "", "")));
		assertTrue(DatabaseManager.ClearServerInfo());
		assertNull(DatabaseManager.GetAllServerInfo());
	}

	@Test
	public void theFirstFrameChoosesTheCodecUntilTheCacheIsCleared() {
		ImageDataCache cache = new ImageDataCache(0, 0);
		byte[] frame = new byte[20];
		cache.PutData(frame, 20, 1, 15, Defines.FRAMETYPE_PCM);
		assertEquals(0, cache.getM_nCodecID());
		cache.PutData(frame, 20, 2, 15, Defines.FRAMETYPE_MEPG4_I);
		cache.PutData(frame, 20, 3, 15, Defines.FRAMETYPE_I);
		assertEquals(Defines.NV_CODEC_ID_MPEG4, cache.getM_nCodecID());
		assertEquals(8, cache.getFrameData().m_Data.length);
		cache.clearCache();
		assertFalse(cache.hasData());
		cache.PutData(frame, 20, 4, 15, Defines.FRAMETYPE_P);
		assertEquals(Defines.NV_CODEC_ID_H264, cache.getM_nCodecID());
	}

	@Test
	public void anInterruptedTakeKeepsTheInterrupt() {
		ImageDataCache cache = new ImageDataCache(0, 0);
		cache.PutData(new byte[20], 20, 1, 15, Defines.FRAMETYPE_I);
		Thread.currentThread().interrupt();
		assertNull(cache.getFrameData());
		assertTrue(Thread.interrupted());
	}
}
