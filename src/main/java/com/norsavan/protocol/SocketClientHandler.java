/*
 * Rebuilds length-prefixed frames from Netty reads and hands each complete frame to an
 * OnSocketListener, along with connect and close events. A frame starts with two 0xAA bytes and a
 * four-byte length at offsets 3 to 6 that counts the whole frame. The first read of a frame sets
 * sumLength and the buffer, and later reads append until packageLen reaches that length. receCount
 * tells whether a read begins a new frame, and a read carrying more than the frame needs is split
 * and fed back through channelRead. send and close use the context saved on activation.
 */
package com.norsavan.protocol;

import com.norsavan.protocol.log.LogUtil;
import com.norsavan.protocol.other.ProtocolUtil;

import java.util.Arrays;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.ReferenceCountUtil;

/**
 * Handle client socket IO
 * 
 * 
 */

public class SocketClientHandler extends ChannelHandlerAdapter {
	private ChannelHandlerContext context;

	private boolean isConnected;
	private OnSocketListener listener;
	
	/**
	 * Counts the reads in the current frame; it is reset to 0 after each frame, so the next read
	 * is treated as a frame start.
	 */
	private volatile int receCount = 0;
	
	//拆包
	private byte[] receive;
	/**
	 * sumLength is the frame length from the header. packageLen is the number of bytes of the
	 * frame received so far, where the next chunk is placed.
	 */
	private int sumLength, packageLen;

	public void setOnSocketListener(OnSocketListener listener) {
		this.listener = listener;
	}

	public boolean isConnected() {
		return isConnected;
	}

	public void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		this.context = ctx;
		isConnected = true;
		listener.onSocketConnected();
		super.channelActive(ctx);


	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg)
			throws Exception {

		ByteBuf m = (ByteBuf) msg;
		byte[] req = new byte[m.readableBytes()];
		m.readBytes(req);
		//问题就是msg第一次得到的数据包的长度，可能不是sumLenth
		
		receCount++;
		
		// The empty-array callback happens only when such a read arrives at a frame start;
		// resetting receCount keeps the next read a frame start too.
		if (receCount == 1 && req.length == 18 && req[0] == 0x00 && req[1] == 0x00) {
			receCount = 0;
			ReferenceCountUtil.release(msg);
			// 18字节且以0x00 0x00开头的包，回调空数据
			listener.onSocketReceiveData(new byte[0]);
		}else{
			
			if (receCount == 1) {
					
				// The length check comes first so that checkHeader and the length read below never
				// index past a short read; a 5-byte read, for example, is dropped.
				boolean check = req.length >= 7 && checkHeader(req);
				if (!check){
					if (LogUtil.debug(1)) {
						LogUtil.log(getClass().getSimpleName()+"Header is illegal, ignore!",
								1);	
					}
					receCount = 0;
					ReferenceCountUtil.release(msg);
					return;
				}
									
				sumLength = ProtocolUtil.readInt(new byte[]{req[3], req[4], req[5], req[6]});
				// A declared length below 7 cannot even hold the header, so the read is discarded
				// and framing restarts with the next read.
				if (sumLength < 7) {
					receCount = 0;
					sumLength = 0;
					ReferenceCountUtil.release(msg);
					return;
				}
				// The buffer starts at the size of this first read, capped by the frame length,
				// and grows below as more chunks arrive.
				receive = new byte[Math.min(sumLength, req.length)];
				packageLen = 0;
			}
		
			// Whole frame in a single read: copy it and deliver it at once.
			if(receCount == 1 && req.length == sumLength){
				System.arraycopy(req, 0, receive, 0, sumLength);
				
				if (LogUtil.debug(0)) {
					LogUtil.log(getClass().getSimpleName()+"Packet's length is : " +sumLength,
							0);	
				}
					
				sumLength = 0;
				receCount = 0; 
				listener.onSocketReceiveData(receive);
			
			}else{
				// For example, with sumLength 2000 and reads of 1024, 500 and 476 bytes, the last
				// gives len = 1524 + 476 = 2000, which completes the frame.
				int len = packageLen + req.length;	

				// Data beyond the declared length starts the next frame: this frame takes what it
				// lacks, and the rest is read as a new frame.
				if(len > sumLength){
					// need is the number of bytes still missing. With sumLength 100, packageLen 60
					// and a 70-byte read, 40 bytes finish this frame and the other 30 re-enter
					// channelRead as the start of a new frame.
					int need = sumLength - packageLen;
					channelRead(ctx, Unpooled.wrappedBuffer(req, 0, need));
					channelRead(ctx, Unpooled.wrappedBuffer(req, need, req.length - need));
					ReferenceCountUtil.release(msg);
					return;
				}
				// Grows the buffer to fit everything received so far; the early return above keeps
				// len from passing sumLength.
				if (receive.length < len) {
					receive = Arrays.copyOf(receive, len);
				}
				System.arraycopy(req, 0, receive, packageLen, req.length);
				packageLen = len;
				
				// The listener gets this buffer itself; the next frame allocates its own, so a
				// delivered frame is not overwritten.
				if(len == sumLength){
					if (LogUtil.debug(0)) {
						LogUtil.log(getClass().getSimpleName()+"Packet's length is : " +sumLength,
								0);	
					}
					sumLength = 0; 
					receCount = 0;
					listener.onSocketReceiveData(receive);

				}	
				
			}	
			
			super.channelRead(ctx, msg);	
	}
}

	@Override
	public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
		// Marks the connection down and notifies the listener each time the channel is
		// unregistered.
		isConnected = false;
		listener.onSocketClosed();
		System.out.println("closed");
		super.channelUnregistered(ctx);

	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
			throws Exception {
		// Closing the channel on any pipeline exception leads Netty to unregister it, which
		// reaches channelUnregistered and onSocketClosed.
		ctx.close();//主动关闭
		super.exceptionCaught(ctx, cause);
	}

	public void send(byte[] bytes) {
		ByteBuf message  = Unpooled.buffer( bytes.length);
		message.writeBytes(bytes);
		// Until channelActive has run there is no context, and the bytes are dropped without
		// notice.
		if (context != null) {
			context.writeAndFlush(message);
		}
	}

	public void close() {
		if (context != null) {
			context.close();
		}
	}

	/**
	 * @param data 将要处理的数据
	 * @return data[0]data[1] 通信协议头的那两个字节是否都是合法值AA (10101010)
	 */
	private boolean checkHeader(byte[] data) {
		boolean valid = true;
		// The cast is needed because Java bytes are signed: 0xAA as an int is 170, which no byte
		// value can equal.
		if (data[0] != (byte) 0xAA || data[1] != (byte) 0xAA) {
			if (LogUtil.debug(1)) {
				LogUtil.log("Packet header is illegal for :" +ProtocolUtil.byte2Hex(new byte[]{data[0], data[1]}), 1);
			}
			valid = false;
		}
		return valid;
	}

	public interface OnSocketListener {
		public void onSocketConnected();
		
		public void onSocketClosed();

		public void onSocketReceiveData(byte[] bytes);
	}

}
