/*
 * Decides, from the first bytes of each connection on the game port, whether it carries Minecraft
 * or voice-chat traffic. The sniffer buffers input until it can tell them apart. Minecraft bytes
 * go back to the game pipeline, and the host named in the handshake is recorded for joinedVia and
 * urlFor. A request that starts with "GET " instead gets the whole channel: its headers are
 * rewritten and it is relayed byte for byte to the target address. Connection counts per source
 * address and in total are shared across all channels and released when each relayed channel
 * closes.
 */
package com.telmeza.gameport;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.ScheduledFuture;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/** Shares the public game port between Minecraft and the voice-chat service. */
public final class GamePortBridge {
	/**
	 * Handler name used on listener channels; watch and unwatch both look it up by this name.
	 */
	static final String ACCEPTOR = "telmeza_voice_acceptor";

	public static final String NAME = "telmeza_voice_sniffer";
	/**
	 * Largest header block, in bytes, that Bridge buffers while no blank line has been seen.
	 */
	static final int MAX_HEADER_BYTES = 16384;
	/**
	 * A Minecraft first packet that declares a larger size is handed to the game at once rather
	 * than waited for.
	 */
	static final int MAX_HANDSHAKE_BYTES = 1024;
	static final long HEADER_TIMEOUT_SECONDS = 10;
	/**
	 * Checked by acquire after incrementing, so the ninth concurrent voice connection from one
	 * address is refused.
	 */
	public static final int MAX_PER_ADDRESS = 8;

	static final int MAX_TOTAL = 4096;
	private static final byte[] GET = "GET ".getBytes(StandardCharsets.US_ASCII);
	private static final Set<String> FORWARDING = Set.of("cf-connecting-ip", "x-real-ip", "x-forwarded-for", "forwarded");
	private final Supplier<InetSocketAddress> target;
	/**
	 * Live voice connections per client address; an entry is removed once its count drops to zero.
	 */
	private final Map<InetAddress, AtomicInteger> perAddress = new ConcurrentHashMap<>();
	private final AtomicInteger total = new AtomicInteger();
	private final Set<Channel> open = ConcurrentHashMap.newKeySet();
	/**
	 * Remote socket address mapped to the host and port that client sent in its Minecraft
	 * handshake.
	 */
	private final Map<SocketAddress, InetSocketAddress> joined = new ConcurrentHashMap<>();

	public GamePortBridge(Supplier<InetSocketAddress> target) {
		this.target = target;
	}

	/** Puts the sniffer ahead of the game handlers on an accepted connection. */
	public void install(Channel channel) {
		ChannelPipeline pipeline = channel.pipeline();
		// Installing twice is a no-op, so install may be called from both wrap and Acceptor.
		if (pipeline.get(NAME) != null) return;
		// Placed after an HAProxy decoder, if present, so the sniffer sees the
		// proxied source address before deciding anything.
		String decoder = null;
		// If several decoders match, the last one in the pipeline wins.
		for (Map.Entry<String, ChannelHandler> handler : pipeline) {
			if (handler.getValue().getClass().getSimpleName().equals("HAProxyMessageDecoder")) decoder = handler.getKey();
		}
		if (decoder != null) pipeline.addAfter(decoder, NAME, new Sniffer());
		else pipeline.addFirst(NAME, new Sniffer());
	}

	/** Installs the sniffer on every child accepted from this listener. */
	public void watch(Channel listener) {
		// Added first, so it sees each accepted child before any later handler on the listener.
		if (listener.pipeline().get(ACCEPTOR) == null)
			listener.pipeline().addFirst(ACCEPTOR, new Acceptor());
	}

	public void unwatch(Channel listener) {
		try {
			// Removing a handler that is not there throws, and that exception is ignored, so
			// unwatch can be called repeatedly.
			listener.pipeline().remove(ACCEPTOR);
		} catch (NoSuchElementException ignored) {
		}
	}

	/** Runs the original initializer and then installs the sniffer on the channel. */
	public ChannelInitializer<Channel> wrap(ChannelInitializer<Channel> original) {
		return new ChannelInitializer<>() {
			@Override
			protected void initChannel(Channel channel) {
				// install runs after the original is added, so it can position the sniffer
				// relative to the handlers the original set up.
				channel.pipeline().addLast(original);
				install(channel);
			}
		};
	}

	public InetSocketAddress joinedVia(SocketAddress remote) {
		// Returns null for an unknown remote, and also for any entry already dropped when its
		// channel closed.
		return remote == null ? null : joined.get(remote);
	}

	/** Number of proxied voice connections currently held open. */
	public int openConnections() {
		return open.size();
	}

	/** Closes every proxied voice connection. */
	public void closeAll() {
		// A copy is iterated because each close runs a listener that removes the channel from
		// open.
		for (Channel channel : List.copyOf(open)) channel.close();
	}

	/** Maps a wildcard bind address to loopback; any other address is used as given. */
	public static InetSocketAddress localTarget(String bindAddress, int port) {
		// "[::]" is listed because a bind address may arrive in bracketed form; other hosts go to
		// the resolving InetSocketAddress constructor.
		boolean wildcard = bindAddress.equals("0.0.0.0") || bindAddress.equals("::") || bindAddress.equals("[::]");
		return wildcard
				? new InetSocketAddress(InetAddress.getLoopbackAddress(), port)
				: new InetSocketAddress(bindAddress, port);
	}

	private boolean acquire(InetAddress address) {
		// The total is incremented first and rolled back on failure, so concurrent callers can
		// never push it past MAX_TOTAL.
		if (total.incrementAndGet() > MAX_TOTAL) {
			total.decrementAndGet();
			return false;
		}
		// The per-address counter is created on demand; refusing here calls release, which undoes
		// both the total and this count.
		AtomicInteger count = perAddress.computeIfAbsent(address, ignored -> new AtomicInteger());
		if (count.incrementAndGet() > MAX_PER_ADDRESS) {
			release(address);
			return false;
		}
		return true;
	}

	private void release(InetAddress address) {
		total.decrementAndGet();
		// Returning null removes the entry, so addresses with no open connections do not stay in
		// the map.
		perAddress.computeIfPresent(address, (ignored, count) -> count.decrementAndGet() <= 0 ? null : count);
	}

	/**
	 * Builds a ws:// URL from the joined host and port. Only plain DNS names and
	 * IP literals are accepted; anything else yields null rather than being escaped.
	 */
	public static String urlFor(InetSocketAddress joined) {
		if (joined == null) return null;
		String host = joined.getHostString();
		if (host == null) return null;
		// Anything from the first NUL character onward is dropped before validation.
		int marker = host.indexOf('\0');
		if (marker >= 0) host = host.substring(0, marker);
		while (host.endsWith(".")) host = host.substring(0, host.length() - 1);
		if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
		int port = joined.getPort();
		// 253 is the longest DNS name; ports outside 1 to 65535 cannot appear in a URL.
		if (host.isEmpty() || host.length() > 253 || port < 1 || port > 65535) return null;
		// A colon can only mean IPv6 here, so only hex digits, colons and dots are allowed.
		if (host.contains(":")) {
			if (!host.matches("[0-9A-Fa-f:.]+")) return null;
			host = "[" + host + "]";
		} else if (!host.matches("[A-Za-z0-9.-]+")) {
			return null;
		}
		String url = "ws://" + host + ":" + port;
		try {
			// Final check: the URL must parse with a host component, otherwise null is returned.
			URI uri = new URI(url);
			return uri.getHost() == null ? null : url;
		} catch (URISyntaxException malformed) {
			return null;
		}
	}

	/** Reports whether these bytes could still become an HTTP GET request. */
	static boolean couldBeVoice(ByteBuf bytes) {
		// Only the bytes received so far are compared, so "GE" still returns true, "GX" returns
		// false, and an empty buffer returns true.
		int n = Math.min(bytes.readableBytes(), GET.length);
		for (int i = 0; i < n; i++) {
			if (bytes.getByte(bytes.readerIndex() + i) != GET[i]) return false;
		}
		return true;
	}

	static String rewriteHeaders(String head, InetAddress client) {
		// The limit of -1 keeps empty trailing pieces, and the loop skips them.
		String[] lines = head.split("\r\n", -1);
		StringBuilder out = new StringBuilder(head.length() + 48).append(lines[0]).append("\r\n");
		for (int i = 1; i < lines.length; i++) {
			String line = lines[i];
			// The request line is copied once; every header whose name is in FORWARDING is
			// dropped, whatever its case or surrounding spaces.
			if (line.isEmpty()) continue;
			int colon = line.indexOf(':');
			String name = (colon < 0 ? line : line.substring(0, colon)).trim().toLowerCase(Locale.ROOT);
			if (!FORWARDING.contains(name)) out.append(line).append("\r\n");
		}
		// The single X-Forwarded-For added here carries the address the bridge decided on,
		// followed by the blank line that ends the headers.
		return out.append("X-Forwarded-For: ").append(client.getHostAddress()).append("\r\n\r\n").toString();
	}

	/**
	 * Returns the VarInt length prefix plus its declared body, -1 if the prefix is
	 * incomplete, or Integer.MAX_VALUE if the prefix is longer than three bytes.
	 */
	static int firstPacketSize(ByteBuf bytes) {
		int value = 0;
		// Only three prefix bytes are read; for example 0x10 gives 1 + 16 = 17, and 0x80 0x01
		// gives 2 + 128 = 130.
		for (int i = 0; i < 3; i++) {
			if (bytes.readableBytes() <= i) return -1;
			byte b = bytes.getByte(bytes.readerIndex() + i);
			value |= (b & 0x7F) << (7 * i);
			if ((b & 0x80) == 0) return i + 1 + value;
		}
		return Integer.MAX_VALUE;
	}

	/**
	 * Reports whether a Minecraft connection has not yet produced its whole
	 * length-prefixed first packet. Legacy ping starts with {@code 0xFE} and is
	 * never waited for.
	 */
	static boolean awaitingHandshake(ByteBuf bytes) {
		if (bytes.readableBytes() > 0 && bytes.getByte(bytes.readerIndex()) == (byte) 0xFE) return false;
		int size = firstPacketSize(bytes);
		// An incomplete prefix (-1) waits. A declared size over MAX_HANDSHAKE_BYTES, including
		// Integer.MAX_VALUE, stops waiting so the game sees the bytes now.
		return size < 0 || (size <= MAX_HANDSHAKE_BYTES && bytes.readableBytes() < size);
	}

	/** Reads the host and port Minecraft transmits in the modern handshake. */
	static InetSocketAddress handshakeAddress(ByteBuf bytes) {
		// A duplicate has its own reader index, so parsing leaves the sniffer's buffer untouched
		// for forwarding.
		ByteBuf in = bytes.duplicate();
		try {
			int length = readVarInt(in);
			// The slice keeps the reads inside the declared first packet, so later packets can
			// never be read as handshake fields.
			if (length > in.readableBytes()) return null;
			in = in.slice(in.readerIndex(), length);
			if (readVarInt(in) != 0) return null;
			readVarInt(in); // protocol version
			int hostLength = readVarInt(in);
			// Two bytes must remain after the host for the unsigned short port.
			if (hostLength < 0 || hostLength > in.readableBytes() - 2) return null;
			String host = in.readCharSequence(hostLength, StandardCharsets.UTF_8).toString();
			return InetSocketAddress.createUnresolved(host, in.readUnsignedShort());
		} catch (IndexOutOfBoundsException | IllegalArgumentException malformed) {
			return null;
		}
	}

	/**
	 * Unlike firstPacketSize, this consumes bytes and throws instead of returning a marker;
	 * handshakeAddress catches both failures.
	 */
	private static int readVarInt(ByteBuf in) {
		int value = 0;
		for (int i = 0; i < 5; i++) {
			byte b = in.readByte();
			value |= (b & 0x7F) << (7 * i);
			if ((b & 0x80) == 0) return value;
		}
		throw new IllegalArgumentException("VarInt too long");
	}

	static int headerEnd(ByteBuf bytes) {
		int start = bytes.readerIndex(), end = bytes.writerIndex();
		// Returns the length from the reader index through the final CRLF, so "GET /
		// HTTP/1.1\r\n\r\n" gives 18.
		for (int i = start; i + 3 < end; i++) {
			if (bytes.getByte(i) == '\r' && bytes.getByte(i + 1) == '\n'
					&& bytes.getByte(i + 2) == '\r' && bytes.getByte(i + 3) == '\n')
				return i + 4 - start;
		}
		return -1;
	}

	/** Watches the first bytes without becoming terminal for Minecraft traffic. */
	final class Sniffer extends ChannelInboundHandlerAdapter {
		/**
		 * Bytes collected so far; it is owned by the sniffer until handed off or released in
		 * handlerRemoved.
		 */
		private ByteBuf head;

		/** Source address reported by an HAProxy message, if one was seen. */
		private InetAddress proxied;

		@Override
		public void channelRead(ChannelHandlerContext ctx, Object msg) {
			// Non-buffer messages, such as an HAProxy message, pass straight through after any
			// source address is recorded.
			if (!(msg instanceof ByteBuf bytes)) {
				InetAddress source = proxySource(msg);
				if (source != null)
					proxied = source;
				ctx.fireChannelRead(msg);
				return;
			}
			// Each new chunk is copied into one contiguous buffer and both old buffers are
			// released, so the checks below always see every byte from the start.
			if (head == null) head = bytes;
			else {
				ByteBuf joined = ctx.alloc().buffer(head.readableBytes() + bytes.readableBytes());
				joined.writeBytes(head).writeBytes(bytes);
				head.release();
				bytes.release();
				head = joined;
			}
			// With no voice target, every connection is Minecraft.
			if (target.get() == null) {
				minecraft(ctx);
				return;
			}
			if (!couldBeVoice(head)) {
				// Waits for the complete first packet so remember can read the handshake before
				// the sniffer steps aside.
				if (GamePortBridge.awaitingHandshake(head)) return;
				remember(ctx.channel(), head);
				minecraft(ctx);
				return;
			}
			// Fewer than four matching bytes, such as "GE", are not yet conclusive, so more input
			// is awaited.
			if (head.readableBytes() < GET.length) return;
			voice(ctx);
		}

		/** Records the host and port the client named in its handshake until the channel closes. */
		private void remember(Channel channel, ByteBuf bytes) {
			SocketAddress remote = channel.remoteAddress();
			InetSocketAddress address = handshakeAddress(bytes);
			if (remote == null || address == null) return;
			GamePortBridge.this.joined.put(remote, address);
			// The two-argument remove only drops the entry while it still maps to this handshake.
			channel.closeFuture().addListener(closed -> GamePortBridge.this.joined.remove(remote, address));
		}

		private void minecraft(ChannelHandlerContext ctx) {
			ByteBuf bytes = head;
			// head is cleared before removal because handlerRemoved would otherwise release the
			// buffer about to be forwarded.
			head = null;
			ctx.pipeline().remove(this);
			ctx.fireChannelRead(bytes);
		}

		private void voice(ChannelHandlerContext ctx) {
			InetSocketAddress destination = target.get();
			SocketAddress remote = ctx.channel().remoteAddress();
			InetAddress client = proxied != null ? proxied
					: remote instanceof InetSocketAddress inet ? inet.getAddress() : null;
			// Refused connections drop their buffered bytes and close; a refusal by acquire has
			// already undone its own counts.
			if (destination == null || client == null || !acquire(client)) {
				head.release();
				head = null;
				ctx.close();
				return;
			}
			Channel channel = ctx.channel();
			open.add(channel);
			// acquire succeeded here, so the slot is released exactly once, when the channel
			// closes.
			channel.closeFuture().addListener(closed -> {
				open.remove(channel);
				release(client);
			});
			// Every other handler is removed so the bridge alone owns the connection.
			for (String name : new ArrayList<>(ctx.pipeline().toMap().keySet())) {
				if (name.equals(NAME)) continue;
				try {
					ctx.pipeline().remove(name);
				} catch (NoSuchElementException ignored) {
				}
			}
			// head is cleared before replace for the same reason as in minecraft: replace triggers
			// handlerRemoved.
			ByteBuf bytes = head;
			head = null;
			ctx.pipeline().replace(this, NAME, new Bridge(client, destination));
			// Fired from the pipeline head, the buffered request reaches the new Bridge as its
			// first read.
			channel.pipeline().fireChannelRead(bytes);
		}

		@Override
		public void handlerRemoved(ChannelHandlerContext ctx) {
			// Releases bytes still buffered when the channel closes or the sniffer is removed
			// before a decision.
			if (head != null) {
				head.release();
				head = null;
			}
		}
	}

	/** Adds the sniffer to inbound channels accepted by a listener. */
	final class Acceptor extends ChannelInboundHandlerAdapter {
		@Override
		public void channelRead(ChannelHandlerContext ctx, Object msg) {
			// Server channels deliver accepted children as messages; install runs before the child
			// is passed on.
			if (msg instanceof Channel accepted) try {
				install(accepted);
			} catch (RuntimeException ignored) {
				// A failure for one child must not break the listener.
			}
			ctx.fireChannelRead(msg);
		}
	}

	/** Returns HAProxy's translated source without requiring HAProxy at compile time. */
	static InetAddress proxySource(Object msg) {
		// The class is matched by name and sourceAddress is called reflectively, so no HAProxy
		// types are needed; any failure yields null.
		if (!msg.getClass().getName().endsWith("HAProxyMessage")) return null;
		try {
			Object address = msg.getClass().getMethod("sourceAddress").invoke(msg);
			return address instanceof String text && !text.isEmpty()
					? InetAddress.getByName(text)
					: null;
		} catch (ReflectiveOperationException | IOException | RuntimeException | LinkageError unavailable) {
			return null;
		}
	}

	/**
	 * Owns a voice connection. It buffers the HTTP request head, rewrites its forwarding headers,
	 * then connects to the destination and relays in both directions. Each side is read again only
	 * after a write to the other side succeeds, so a slow peer stalls its partner instead of
	 * filling memory.
	 */
	final class Bridge extends ChannelInboundHandlerAdapter {
		private final InetAddress client;
		private final InetSocketAddress destination;
		private ByteBuf header;
		private Channel outbound;
		private ScheduledFuture<?> deadline;

		Bridge(InetAddress client, InetSocketAddress destination) {
			this.client = client;
			this.destination = destination;
		}

		@Override
		public void handlerAdded(ChannelHandlerContext ctx) {
			// The timer only closes a channel that never got an outbound connection; connect
			// cancels it on success.
			deadline = ctx.executor().schedule(() -> {
				if (outbound == null) ctx.close();
			}, HEADER_TIMEOUT_SECONDS, TimeUnit.SECONDS);
		}

		@Override
		public void channelRead(ChannelHandlerContext ctx, Object msg) {
			ByteBuf bytes = (ByteBuf) msg;
			// Once connected, each chunk is relayed and the next read is requested only after the
			// write completes.
			if (outbound != null) {
				outbound.writeAndFlush(bytes).addListener(written -> {
					if (written.isSuccess()) ctx.channel().read();
					else ctx.close();
				});
				return;
			}
			// Header bytes are copied into one buffer so headerEnd can search across chunk
			// boundaries.
			if (header == null) header = ctx.alloc().buffer();
			header.writeBytes(bytes);
			bytes.release();
			int end = headerEnd(header);
			if (end < 0) {
				// The size cap is checked only while the end of the headers has not been found.
				if (header.readableBytes() > MAX_HEADER_BYTES) ctx.close();
				return;
			}
			// end - 4 leaves out the terminating blank line, which rewriteHeaders appends itself.
			String rewritten = rewriteHeaders(
					header.toString(header.readerIndex(), end - 4, StandardCharsets.ISO_8859_1), client);
			// Bytes after the headers are kept as a retained slice, so they survive the release of
			// header and follow the rewritten head.
			ByteBuf first = Unpooled.wrappedBuffer(Unpooled.wrappedBuffer(
							rewritten.getBytes(StandardCharsets.ISO_8859_1)),
					header.retainedSlice(header.readerIndex() + end, header.readableBytes() - end));
			header.release();
			header = null;
			connect(ctx, first);
		}

		private void connect(ChannelHandlerContext ctx, ByteBuf first) {
			Channel inbound = ctx.channel();
			// Auto-read is turned off before connecting, so no more client bytes arrive until the
			// outbound side can take them.
			inbound.config().setAutoRead(false);
			// Sharing the inbound event loop keeps both channels' callbacks on one thread; the
			// outbound side also reads only on demand.
			Bootstrap bootstrap = new Bootstrap()
					.group(inbound.eventLoop())
					.channel(clientChannelClass(inbound))
					.option(ChannelOption.TCP_NODELAY, true)
					.option(ChannelOption.AUTO_READ, false)
					.handler(new Back(inbound));
			// A failed connect releases the prepared bytes, since no write will take ownership of
			// them.
			bootstrap.connect(destination).addListener((ChannelFutureListener) connected -> {
				if (!connected.isSuccess()) {
					first.release();
					inbound.close();
					return;
				}
				outbound = connected.channel();
				if (deadline != null) deadline.cancel(false);
				// Either side closing closes the other; this covers the client side and Back
				// covers the destination side.
				inbound.closeFuture().addListener(closed -> outbound.close());
				outbound.writeAndFlush(first).addListener(written -> {
					if (!written.isSuccess()) {
						inbound.close();
						return;
					}
					// After the first write, one read is requested on each side; afterwards reads
					// are driven by the relay write listeners.
					inbound.read();
					outbound.read();
				});
			});
		}

		@Override
		public void channelInactive(ChannelHandlerContext ctx) {
			if (outbound != null) outbound.close();
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
			ctx.close();
		}

		@Override
		public void handlerRemoved(ChannelHandlerContext ctx) {
			if (header != null) {
				header.release();
				header = null;
			}
			if (deadline != null) deadline.cancel(false);
		}
	}

	/**
	 * Relays destination bytes back to the client with the same one-read-per-successful-write rule
	 * and closes the client when the destination goes away.
	 */
	static final class Back extends ChannelInboundHandlerAdapter {
		private final Channel inbound;

		Back(Channel inbound) {
			this.inbound = inbound;
		}

		@Override
		public void channelRead(ChannelHandlerContext ctx, Object msg) {
			inbound.writeAndFlush(msg).addListener(written -> {
				if (written.isSuccess()) ctx.channel().read();
				else ctx.close();
			});
		}

		@Override
		public void channelInactive(ChannelHandlerContext ctx) {
			inbound.close();
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
			ctx.close();
		}
	}

	/** Reuses the inbound channel's class when it has a public no-arg constructor, otherwise NIO. */
	static Class<? extends Channel> clientChannelClass(Channel inbound) {
		// The outbound channel shares the inbound channel's event loop, so reusing its class keeps
		// the transport types matched when possible.
		Class<? extends Channel> own = inbound.getClass();
		try {
			own.getConstructor();
			return own;
		} catch (NoSuchMethodException generic) {
			return NioSocketChannel.class;
		}
	}
}
