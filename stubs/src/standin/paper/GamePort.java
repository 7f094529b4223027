/*
 * STAND-IN for the game's network listener, which cannot be had here: a Netty listener whose own
 * handler stands for the game. It reads a Minecraft handshake and login start and joins the player
 * named there over that connection; closing the connection makes them leave. Plugins reach its
 * channels as they reach Paper's: server.getServer().getConnection(), then its List<ChannelFuture>.
 */
package standin.paper;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GamePort {
    /** The bound listeners, as the game keeps them. */
    public final List<ChannelFuture> channels = new CopyOnWriteArrayList<>();
    private final NioEventLoopGroup group = new NioEventLoopGroup(2);
    private final StandinServer server;

    GamePort(StandinServer server) {
        this.server = server;
    }

    void bind(String host, int port) throws InterruptedException {
        channels.add(new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<>() {
                    @Override
                    protected void initChannel(Channel channel) {
                        channel.pipeline().addLast("game", new Login());
                    }
                }).bind(host, port).sync());
        server.print("Game port listening on " + host + ":" + port);
    }

    void close() {
        channels.forEach(future -> future.channel().close());
        group.shutdownGracefully();
    }

    /** Reads the handshake (id 0: protocol, host, port, next state) and the login start (id 0: name). */
    private final class Login extends ChannelInboundHandlerAdapter {
        private ByteBuf buffer;
        private int packets;
        private String joinedVia;
        private StandinPlayer player;

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            ByteBuf in = (ByteBuf) msg;
            if (buffer == null) buffer = ctx.alloc().buffer();
            buffer.writeBytes(in);
            in.release();
            while (player == null) {
                buffer.markReaderIndex();
                int length = varInt(buffer);
                if (length < 0 || buffer.readableBytes() < length) {
                    buffer.resetReaderIndex();
                    return;
                }
                ByteBuf packet = buffer.readSlice(length);
                if (varInt(packet) != 0) {
                    ctx.close();
                    return;
                }
                if (packets++ == 0) {
                    // The protocol version read here is skipped, and the next-state field after
                    // the port is never read, so every connection is treated as a login. The game,
                    // by contrast, checks the version and answers a status ping when next state is
                    // 1.
                    varInt(packet);
                    String host = string(packet);
                    joinedVia = host + ":" + packet.readUnsignedShort();
                } else {
                    String name = string(packet);
                    InetSocketAddress address = (InetSocketAddress) ctx.channel().remoteAddress();
                    server.runOnMain(() -> {
                        // The player always joins at 0, 64, 0 in world, where the game would use
                        // their saved position or the spawn. Nothing is ever written back on the
                        // connection, so the client gets no login reply.
                        player = server.join(name, address, StandinPlayer.at("world", 0, 64, 0), " via " + joinedVia);
                        if (player == null) ctx.close();
                    });
                    ctx.channel().closeFuture().addListener(closed -> server.runOnMain(() -> {
                        if (player != null) server.quit(player);
                    }));
                    return;
                }
            }
        }

        @Override
        public void handlerRemoved(ChannelHandlerContext ctx) {
            if (buffer != null) buffer.release();
        }

        private static int varInt(ByteBuf in) {
            int value = 0;
            for (int i = 0; i < 5; i++) {
                if (!in.isReadable()) return -1;
                byte b = in.readByte();
                value |= (b & 0x7F) << (7 * i);
                if ((b & 0x80) == 0) return value;
            }
            return -1;
        }

        private static String string(ByteBuf in) {
            return in.readCharSequence(varInt(in), StandardCharsets.UTF_8).toString();
        }
    }
}
