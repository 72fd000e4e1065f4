/*
 * Records a call by mixing two streams of 320-byte, 16-bit little-endian PCM frames into a raw
 * file. pushSpeak and pushMic fill two small frame pools, and a background thread pops one frame
 * from each, adds them sample by sample with clamping, and appends the result to a timestamped
 * .dat file under /sdcard/kbvoice/record. One static instance exists per recording: start creates
 * it, and stop waits for the thread, closes the file and deletes recordings under 16000 bytes.
 * Each pool holds five frames; when it is full, Push reuses the oldest queued frame, so a slow
 * writer drops old audio instead of growing memory.
 */
package com.welvora.voip;

import java.io.File;
import java.io.FileOutputStream;

public class PhoneRecorder {
	
	/**
	 * Null when no recording is running; getTheInstance lets other classes check this before
	 * pushing frames.
	 */
	private static PhoneRecorder theInstance = null;
	private SoundBuffer m_bufferSpk = null;
	private SoundBuffer m_bufferMic = null;
	private boolean     m_stop = true;
	private int			m_threads = 0;
	private File		m_file = null;
	private FileOutputStream m_outstream = null;
	
	public static PhoneRecorder getTheInstance() {
		return theInstance;
	}

	
       
	/**
	 * Returns false when a recording already exists or the output file can't be opened; until stop
	 * clears the instance, later calls also return false.
	 */
	public static boolean start(String outName, String lpszSeq) {
		boolean bResult = false;      
		if( theInstance == null ) {
			theInstance = new PhoneRecorder();
			bResult = theInstance.internalStart(outName);
		}
		return bResult;
	}
	
	/**
	 * Without a running recording, this only clears theInstance.
	 */
	public static void stop() {
		if( theInstance != null ) {
			theInstance.internalStop();
		}
		theInstance = null;
	}
	
	private PhoneRecorder() {
		
	}
	
	private boolean internalStart(String outName) {
		boolean bResult = false;
		
		File baseFile = new File("/sdcard/kbvoice");
		if( !baseFile.exists() ) {
			baseFile.mkdirs();
		}
		File outFile = new File("/sdcard/kbvoice/record");
		if( !outFile.exists() ) {
			outFile.mkdirs();
		}
		
		// For example, millis 42 and outName "abc" give "42_abc.dat".
		outName = System.currentTimeMillis() + "_" + outName + ".dat"; 
		System.out.println("start record file = " + outName);
		
		m_file = new File("/sdcard/kbvoice/record/" + outName);
		try {
			m_outstream = new FileOutputStream(m_file);
		} catch( Exception err ) {
			return bResult;
		}
		// Set before the thread starts, so an immediate internalStop still waits for it.
		m_stop = false;
		m_threads ++;
		// Each frame is 320 bytes, or 160 16-bit samples; each direction gets a pool of five.
		m_bufferSpk = new SoundBuffer(5, 320);
		m_bufferMic = new SoundBuffer(5, 320);
		new Thread()
		{
			public void run()
			{
				byte[] pcmbuff = new byte[320];
				while( !m_stop ) {
					// Mixing needs a frame from each side, paired in arrival order; otherwise the
					// thread sleeps 20 ms and tries again.
					if( m_bufferMic.getCount() > 0 && m_bufferSpk.getCount() > 0 ) {
						byte[] b1 = m_bufferMic.Pop();
						byte[] b2 = m_bufferSpk.Pop();
						try {
							for(int i = 0 ; i < 160 ; i ++ ) {
								short mic, spk;
								// Low byte first: bytes 0x34 then 0x12 give the sample 0x1234.
								mic = (short)(b1[i * 2] & 0xff | (b1[i * 2 + 1] & 0xff) << 8);
								spk = (short)(b2[i * 2] & 0xff | (b2[i * 2 + 1] & 0xff) << 8);
								// mix in int range, then clamp to 16-bit
								int sum = mic + spk;
								// Summing in int avoids 16-bit wraparound: 30000 + 10000 = 40000
								// clamps to 32767.
								if( sum > Short.MAX_VALUE ) {
									sum = Short.MAX_VALUE;
								}
								if( sum < Short.MIN_VALUE ) {
									sum = Short.MIN_VALUE;
								}
								pcmbuff[i * 2 ] = (byte)(sum & 0xFF);
								pcmbuff[i * 2 + 1] = (byte)((sum >> 8) & 0xFF);
							}
							// Write errors are swallowed, and the loop keeps going until m_stop is
							// set.
							m_outstream.write(pcmbuff);
						} catch(Exception err) {
							
						}
					} else {
						try {
							Thread.sleep(20);
						} catch( Exception err ) { }
					}
				}
				m_threads --;
			}
		}.start();
		return true;
	}
	
	private void internalStop() {
		m_stop = true;
		// Waits for the mixing thread to exit so the stream isn't closed while it is still
		// writing.
		while( m_threads > 0 ) {
			try {
				Thread.sleep(20);
			} catch( Exception err ) { }
		}
		try {
			m_outstream.close();
		} catch(Exception err) { }
		
		// 16000 bytes is 50 mixed frames, or 8000 samples.
		if( m_file != null && m_file.length() < 16000 ) {
			System.out.println("Record file too short, to delete");
			m_file.delete();
		}
		m_file = null;
	}
	
	
	public void pushSpeak(byte[] data) {
		if( m_bufferSpk != null ) {
			m_bufferSpk.Push(data);
		}
	}
	
	public void pushMic(byte[] data) {
		if( m_bufferMic != null ) {
			m_bufferMic.Push(data);
		}
	}
	
	class SoundBuffer {
		private int mSeq = 0;
		private int mMaxCount;
		private int mBufSize;
		private NodeList freeNodes;
		private NodeList curNodes;

		public SoundBuffer(int frameCnt, int frameMaxSize) {
			mBufSize=frameMaxSize;
			freeNodes = new NodeList(frameCnt, frameMaxSize);//可用的帧的链表
			curNodes = new NodeList(0, frameMaxSize);//已经排序的帧链表
			mMaxCount = frameCnt;
			mBufSize = frameMaxSize;
		}		
		
		/**
		 * Takes a free node if there is one, otherwise the oldest queued node, so at most frameCnt
		 * of the newest frames stay queued.
		 */
		public synchronized void Push(byte[] buff) {
			Node tmpNode;
			if (freeNodes.Count() > 0) {
				tmpNode = freeNodes.Pop();
			} else {
				tmpNode = curNodes.Pop();
			}
			if( null != tmpNode ) {
				tmpNode.setNodeData(buff);
				curNodes.Push(tmpNode);
				mSeq++;
			}
		}
		
		/**
		 * Returns the node's own array, not a copy; the node goes back to the free list and a
		 * later Push overwrites that array.
		 */
		public synchronized byte[] Pop() {
			Node tmpNode = null;
			byte[] tmpFrame = null;
			if (curNodes.Count() > 0) {
				tmpNode = curNodes.Pop();
				tmpFrame = tmpNode.data;
				freeNodes.Push(tmpNode);
			}
			return tmpFrame;
		}		
		public synchronized int getCount() {
			return curNodes.Count();
		}
	}
	
	
	class Node {
		private int dataLen; //帧buff最大可存储数据个数
		public byte[] data;  //音频帧的buff
		public Node next;
		public Node previous;

		Node(int nSize, int type) {
			next = null;
			previous = null;
			data = new byte[nSize];
			dataLen = nSize;
		}

		public void setNodeData(byte[] buff) {
			// Shorter input is ignored and the node keeps its old bytes; longer input is cut to
			// the first dataLen bytes.
			if (null != buff && buff.length >= dataLen) {
				System.arraycopy(buff, 0, data, 0, dataLen);
			}
		}
	}	
	/**
	 * Doubly linked queue: Push adds at head and Pop takes from tail, so frames come out oldest
	 * first.
	 */
	class NodeList {
		private int m_bufSize; 
		private Node head;
		private Node tail;
		private int count;

		NodeList(int nodeCnt, int bufSize) {
			count = 0;
			head = null;
			tail = null;
			m_bufSize = bufSize;

			if (nodeCnt > 0) {
				for (int i = 0; i < nodeCnt; i++) {
					Node newNode = new Node(bufSize, 0);
					if (head != null) {
						if (head == tail) {
							tail.previous = newNode;
						}

						head.previous = newNode;
						newNode.next = head;
						newNode.previous = null;
						head = newNode;
					} else {
						tail = newNode;
						head = tail;
						tail.next = null;
						tail.previous = null;
					}
				} // end for (int i=0;i<nodeCnt;i++)
			} else {
				head = null;
				tail = null;
			}
			count = nodeCnt;
		}
		
		// 压入1帧
		public void Push(Node newNode) {
			if (count == 0) {
				tail = newNode;
				head = tail;
				tail.previous = null;
				tail.next = null;
			} else {
				if (head == tail) {
					tail.previous = newNode;
				}

				head.previous = newNode;
				newNode.previous = null;
				newNode.next = head;
				head = newNode;
			}
			count++;
		}
		// 获得当前所含有的帧的数量
		public int Count() {
			return count;
		}
		// 获得一帧
		public Node Pop() {
			Node retNode = null;
			if (count > 0) {
				// The tail is the oldest node; if it has no predecessor, the list becomes empty.
				retNode = tail;
				if (tail != null) {
					if (tail.previous != null) {
						tail = tail.previous;
						tail.next = null;
					} else {
						head = null;
						tail = null;
					}
					count--;
				}
			}
			return retNode;
		}
	}
}
