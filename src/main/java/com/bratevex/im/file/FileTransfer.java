/*
 * Moves one file at a time between a local file and the file server, one chunk per round trip,
 * over the shared UDPClient. The caller's thread enters sendRequest or sendRequest2, sends the
 * opening request and waits on this object in five-second slices, resending the current chunk
 * request on each timeout up to ten times. Meanwhile MessageThread's receive thread calls the
 * synchronized callbacks, which move offset forward, send the next chunk, report progress to the
 * listener and notify the waiter. The loop ends once offset reaches size or message is set, and
 * release then clears the shared state.
 */
package com.bratevex.im.file;

import com.bratevex.im.IMConstant;
import com.bratevex.im.Protocal;
import com.bratevex.im.UDPClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;

public class FileTransfer implements FileSendHandler, FileReceiveHandler {

    private String ext;
    private int length;
    private RandomAccessFile file;
    private String fileId;
    private String filePath;
    private String type;
    /**
     * The next byte to send or request, and -1 until the server accepts the request. Together with
     * size and message it drives the waiting loops.
     */
    private int offset = -1;
    private int size;
    private String message;
    /**
     * Counts timeouts since the last acknowledged chunk; ten of them end the transfer.
     */
    private int errCount = 0;
    private FileLoadListener listener;

    private boolean abort = false;

    private UDPClient udpClient;

    /**
     * Registers this instance as both file handlers on the shared client, so file server packets
     * reach the most recently constructed FileTransfer.
     */
    public FileTransfer() {
        udpClient = UDPClient.getInstance();
        udpClient.setFileSendHandler(this);
        udpClient.setFileReceiveHandler(this);
    }

    /**
     * filePath is not cleared by release. sendRequest clears it first, so a failed upload returns
     * null.
     */
    public String upload(File file) {
        sendRequest(file, null);
        return filePath;
    }


    public synchronized String upload(File file, String folder) {
        sendRequest(file, folder);
        return filePath;
    }

    public synchronized String download(File file, String folder) {

        sendRequest2(file, folder);

        return filePath;
    }

    /**
     * Handles a UPL04 acknowledgement. A positive offset is the next byte the server expects. An
     * offset of zero or below, including the -1 that MessageThread uses when the field is absent,
     * is an error whose text is message. Example: offset 512 of size 2048 reports 25% and sends
     * the chunk starting at byte 512.
     */
    public synchronized void onReceive(int offset, String message) {
        if (file != null) {
        	if (offset > 0) {
                this.offset = offset;
                if (this.offset < size) {
                    // Multiplying as a long keeps offset * 100 from overflowing int for files
                    // above about 21 MB.
                    int process = (int) (this.offset * 100L / size);
                    if (listener != null) {
                        listener.onProcess(fileId, process);
                    }
                    if (!abort) {
                        transfer();
                    } else {
                        this.message = "已中止传输";
                    }
                } else {
                    // 上传完成
                    this.filePath = message;
                    this.message = "文件传输成功";
                    if (listener != null) {
                        listener.onProcess(fileId, 100);
                        listener.onComplete(fileId, this.filePath);
                    }
                }
                synchronized (this) {
                    notify();
                }
                errCount = 0;
            } else {
                this.message = message;
                if (listener != null) {
                    listener.onError(fileId, this.message);
                }
                synchronized (this) {
                    notify();
                }
            }
        }
    }

    /**
     * 上传请求的响应：成功时为文件标识，否则错误信息
     *
     * @param fileId
     * @param message
     */
    public synchronized void onResponse(String fileId, String message) {
        if (file != null) {
            // A non-empty fileId starts the upload at offset 0, and transfer then sends the first
            // chunk. Otherwise the error text sets message, so the waiting loop ends.
            if (fileId != null && fileId.length() > 0) {
                this.fileId = fileId;
                this.offset = 0;
            } else {
                this.message = message;
                if (listener != null) {
                    listener.onError(this.fileId, this.message);
                }
            }
            synchronized (this) {
                transfer();
                this.notify();
            }
        }
    }

    /**
     * 协议文件长度：filesize+","+folder+"\n"
     */
    public void sendRequest(File file, String folder) {
        // 等待上一个文件传输完成
        synchronized (this) {
            // 先释放可能存在的数据
            release();
            this.filePath = null;
            String fileName = file.getName();
            // A lastIndexOf result below 1 rejects names with no dot or only a leading dot: notes
            // and .profile fail, while a.txt passes with ext txt.
            int ext = fileName.lastIndexOf(".");
            if (ext < 1) {
                // 如果错误停止上传
                message = "文件扩展名不存在";
                if (listener != null) {
                    listener.onError(this.fileId, message);
                }
                return;
            }
            // 初始化文件变量
            try {
                this.file = new RandomAccessFile(file, "r");
            } catch (FileNotFoundException e) {
                if (listener != null) {
                    listener.onError(this.fileId, e.getMessage());
                }
                return;
            }
            this.size = (int) file.length();
            this.ext = fileName.substring(ext + 1);
            // "UPL01" + fileSize + "," + folder + "\n"
            StringBuilder builder = new StringBuilder(Protocal.REQUEST_FOR_UPLOAD);
            builder.append(size);
            // The folder part and its comma are left out when folder is null or empty.
            if (folder != null && folder.length() > 0) {
                builder.append(",").append(folder);
            }
            builder.append("\n");
            byte[] pack = builder.toString().getBytes();
            DatagramPacket packet = new DatagramPacket(pack, pack.length,
                    UDPClient.getFileServerAddr(), IMConstant.IM_FILE_SOCKET_PORT);
            udpClient.send(packet);
            // 等待上传完成，超时则重发
            while (offset < size && message == null) {
                try {
                    long start = System.currentTimeMillis();
                    // wait releases the monitor, which lets the synchronized callbacks on the
                    // receive thread run. A return in under 5000 ms is taken as a notify and only
                    // rechecks the loop condition.
                    this.wait(5000);
                    long end = System.currentTimeMillis();
                    if (end - start < 5000) {
                        continue;
                    }
                    // Until UPL02 arrives offset is -1, so the first timeout already ends the
                    // upload here. After that, each timeout resends the chunk at offset, up to ten
                    // in a row.
                    if (errCount < 10 && offset > -1) {
                        if (!abort) {
                            transfer();
                        } else {
                            this.message = "已中止传输";
                            errCount = 0;
                        }
                        errCount++;
                    } else {
                        message = "传输中断";
                        if (listener != null) {
                            listener.onError(this.fileId, message);
                        }
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            release();
        }
    }

    /**
     * Sends the chunk that starts at offset. It is called for the first chunk, after each
     * acknowledgement and again on timeouts, so the same chunk may go out more than once.
     */
    public void transfer() {
        // 协议文件长度一个包，最多1024字节
        if (file != null) {
            // "UPL03" + fileId + "," + ext + "," + size + "," + md5 + "," +
            // offset + "\n"
            StringBuilder builder = new StringBuilder(Protocal.UPLOAD_DATA_SEND);
            builder.append(fileId).append(",");
            builder.append(ext).append(",");
            builder.append(size).append(",");
            builder.append("").append(",");
            builder.append(offset).append("\n");
            // 数据段
            byte[] base = builder.toString().getBytes();
            // The payload is whatever remains after offset, capped so that header plus payload fit
            // in FILE_BUFF_LENGTH. With a 30-byte header and 4000 bytes left, the packet is 1024
            // bytes carrying 994 file bytes; with 500 bytes left, it is 530 bytes.
            int byteSize = size - offset;
            byte[] data = null;
            if (base.length + byteSize <= Protocal.FILE_BUFF_LENGTH) {
                data = new byte[base.length + byteSize];
            } else {
                data = new byte[Protocal.FILE_BUFF_LENGTH];
            }
            System.arraycopy(base, 0, data, 0, base.length);
            try {
                file.seek(offset);
                file.read(data, base.length, data.length - base.length);
            } catch (IOException e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onError(this.fileId, e.getMessage());
                }
            }

            DatagramPacket packet = new DatagramPacket(data, data.length,
                    UDPClient.getFileServerAddr(), IMConstant.IM_FILE_SOCKET_PORT);
            udpClient.send(packet);
        }
    }

    /**
     * Returns the per-transfer fields to their starting values, offset -1 and size 0, and closes
     * the open file; the listener stays registered.
     */
    private void release() {

        if (file != null) {
            try {
                file.close();
                file = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        ext = null;
        fileId = null;
        length = 0;
        offset = -1;
        size = 0;
        type = null;
        message = null;
        errCount = 0;
    }

    public void addStateListener(FileLoadListener listener) {
        this.listener = listener;
    }



    public UDPClient getUdpClient() {
        return udpClient;
    }


    public String getFileId() {
        return fileId;
    }

    public String getExt() {
        return ext;
    }

    public int getSize() {
        return size;
    }

    public String getType() {
        return type;
    }

    public int getOffset() {
        return offset;
    }

    public int getLength() {
        return length;
    }

    public String getMessage() {
        return message;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Checked before each next chunk and on timeouts, after which the waiting loop ends with an
     * abort message.
     */
    public void sendAbortSingle() {
        abort = true;
    }


    /**
     * Handles a DNL04 chunk by writing the bytes at offset and moving offset past them. A chunk
     * that starts beyond size or runs past it is dropped without a notify, so the waiter times out
     * and requests that offset again; for size 3000, 600 bytes at 2500 are dropped. A negative
     * offset means the first field holds error text.
     */
    public synchronized void onReceive2(String filePath, int offset, byte[] data) {
        if (file != null) {
            if (offset >= 0) {
                if (data == null || offset > size || data.length > size - offset) {
                    return;
                }
                try {
                    file.seek(offset);
                    file.write(data);
                } catch (IOException e) {
                    message = e.getMessage();
                    errCount = Integer.MAX_VALUE;
                    synchronized (this) {
                        this.notify();
                    }
                    return;
                }
                this.offset = offset + data.length;
                if (this.offset < size) {
                    int process = (int) (this.offset * 100L / size);
                    if (listener != null) {
                        listener.onProcess(this.fileId, process);
                    }
                    if (!abort) {
                        transfer2();
                    } else {
                        this.message = "已中止下载数据";
                    }
                } else {
                    // On completion, the path echoed by the server becomes the download's result.
                    this.filePath = filePath;
                    this.message = "文件下载完毕";
                    if (listener != null) {
                        listener.onProcess(fileId, 100);
                        listener.onComplete(fileId, this.filePath);
                    }
                }
                synchronized (this) {
                    this.notify();
                }
                errCount = 0;
            } else {
                this.message = filePath;
                if (listener != null) {
                    listener.onError(this.fileId, message);
                }
                synchronized (this) {
                    this.notify();
                }
            }
        }
    }

    /**
     * Handles a DNL02 reply. A size of zero or less means type holds error text. Otherwise the
     * transfer starts at offset 0 and fileId becomes the remote file name without directory or
     * extension, so docs/report.pdf gives report. transfer2 sends nothing while offset is -1, so
     * in the error case this only notifies.
     */
    public synchronized void onResponse2(String type, int size) {
        if (size <= 0) {
            this.message = type;
        } else {
            this.offset = 0;
            this.size = size;
            this.type = type;
            if (filePath != null) {
                int begin = filePath.lastIndexOf("/");
                if (begin < 0) {
                    begin = -1;
                }
                int ext = filePath.lastIndexOf(".");
                if (ext > 0) {
                    this.fileId = filePath.substring(begin + 1, ext);
                }
            }
        }
        synchronized (this) {
            transfer2();
            this.notify();
        }

    }

    /**
     * Downloads the server path given as folder into the local file. The local file is created if
     * absent and truncated to zero before the DNL01 request goes out.
     */
    public void sendRequest2(File file, String folder) {
        // 等待上一个文件传输完成
        synchronized (this) {
            // 先释放可能存在的数据
            release();
            String fileName = file.getName();
            int ext = fileName.lastIndexOf(".");
            if (ext < 1) {
                // 如果错误停止下载
                message = "文件扩展名不存在";
                if (listener != null) {
                    listener.onError(this.fileId, message);
                }
                return;
            }
            if (!file.exists()) {
                try {
                    if (!file.createNewFile()) {
                        message = "创建文件失败";
                        if (listener != null) {
                            listener.onError(this.fileId, message);
                        }
                        return;
                    }
                } catch (IOException e) {
                    message = e.getLocalizedMessage();
                    if (listener != null) {
                        listener.onError(this.fileId, message);
                    }
                    return;
                }
            }
            // 初始化文件变量
            try {
                this.file = new RandomAccessFile(file, "rw");
                this.file.setLength(0);
            } catch (IOException e) {
                if (listener != null) {
                    listener.onError(this.fileId, e.getMessage());
                }
                return;
            }
            this.filePath = folder;
            // "DNL01" + filePath + "\n"
            StringBuilder builder = new StringBuilder(Protocal.REQUEST_FOR_DOWNLOAD);
            builder.append(folder);
            builder.append("\n");
            byte[] pack = builder.toString().getBytes();
            DatagramPacket packet = new DatagramPacket(pack, pack.length,
                    UDPClient.getFileServerAddr(), IMConstant.IM_FILE_SOCKET_PORT);
            udpClient.send(packet);
            // 等待下载完成，超时则重发
            while (offset < size && message == null) {
                try {
                    long start = System.currentTimeMillis();
                    this.wait(5000);
                    long end = System.currentTimeMillis();
                    if (end - start < 5000) {
                        continue;
                    }
                    // Before the DNL02 reply, offset is -1 and transfer2 sends nothing, so those
                    // timeouts only count toward the limit of ten, about fifty seconds.
                    if (errCount < 10) {
                        if (!abort) {
                            transfer2();
                        } else {
                            this.message = "已中止下载";
                            errCount = 0;
                        }
                        errCount++;
                    } else {
                        message = "下载中断";
                        if (listener != null) {
                            listener.onError(this.fileId, message);
                        }
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Evaluated before release, which resets offset and size. The file below is the File
            // parameter, which shadows the field, so an incomplete download removes the local
            // file, even one that existed before the call.
            boolean complete = size > 0 && offset >= size;
            release();
            // 下载未完成时删除本地文件
            if (!complete) {
                file.delete();
            }
        }
    }

    /**
     * Requests the chunk starting at offset. The server's DNL04 reply drives onReceive2, which
     * calls this again for the next offset.
     */
    public void transfer2() {
        if (file != null && offset >= 0) {
            // "DNL03" + filePath + "," + offset + "\n"
            StringBuilder builder = new StringBuilder(Protocal.DOWNLOAD_DATA_SEND);
            builder.append(filePath).append(",");
            builder.append(offset).append("\n");
            byte[] data = builder.toString().getBytes();
            DatagramPacket packet = new DatagramPacket(data, data.length,
                    UDPClient.getFileServerAddr(), IMConstant.IM_FILE_SOCKET_PORT);
            udpClient.send(packet);
        }
    }

}
