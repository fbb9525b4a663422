/*
 * Stand-in for the native library "ssio_serialport" (a prebuilt binary that can't be had): the
 * calls SerialPortIo and SerialReadTask make, on a POSIX tty. A handle is the file descriptor.
 * open takes parity 0 none, 1 odd, 2 even, 3 mark, 4 space; stop bits 1, 2, or 3 for one and a
 * half; flow control 0 none, 1 RTS/CTS, 2 XON/XOFF (SerialParity, SerialStopBits,
 * SerialFlowControl).
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <sys/ioctl.h>
#include <termios.h>
#include <unistd.h>

#define SSIO(name) Java_com_galtatro_ssio_ssio_1serialport_SSSerialPort_##name

static speed_t baud_constant(int baudrate) {
    switch (baudrate) {
        case 1200: return B1200;
        case 2400: return B2400;
        case 4800: return B4800;
        case 9600: return B9600;
        case 19200: return B19200;
        case 38400: return B38400;
        case 57600: return B57600;
        case 115200: return B115200;
        case 230400: return B230400;
        case 460800: return B460800;
        case 921600: return B921600;
        default: return 0;
    }
}

static int configure(int fd, int baudrate, int databits, int parity, int stopbits, int flow) {
    static const tcflag_t sizes[] = {CS5, CS6, CS7, CS8};
    struct termios tio;
    speed_t speed = baud_constant(baudrate);
    if (speed == 0 || databits < 5 || databits > 8 || tcgetattr(fd, &tio) != 0) {
        return -1;
    }
    cfmakeraw(&tio);
    tio.c_cflag &= ~(CSIZE | PARENB | PARODD | CMSPAR | CSTOPB | CRTSCTS);
    tio.c_cflag |= CLOCAL | CREAD | sizes[databits - 5];
    tio.c_iflag &= ~(IXON | IXOFF | IXANY);
    switch (parity) {
        case 0: break;
        case 1: tio.c_cflag |= PARENB | PARODD; break;
        case 2: tio.c_cflag |= PARENB; break;
        case 3: tio.c_cflag |= PARENB | CMSPAR | PARODD; break;
        case 4: tio.c_cflag |= PARENB | CMSPAR; break;
        default: return -1;
    }
    switch (stopbits) {
        case 1: break;
        case 2:
        case 3: tio.c_cflag |= CSTOPB; break;
        default: return -1;
    }
    switch (flow) {
        case 0: break;
        case 1: tio.c_cflag |= CRTSCTS; break;
        case 2: tio.c_iflag |= IXON | IXOFF; break;
        default: return -1;
    }
    tio.c_cc[VMIN] = 0;
    tio.c_cc[VTIME] = 0;
    if (cfsetispeed(&tio, speed) != 0 || cfsetospeed(&tio, speed) != 0) {
        return -1;
    }
    return tcsetattr(fd, TCSANOW, &tio);
}

JNIEXPORT jint JNICALL SSIO(open)(JNIEnv *env, jclass cls, jstring portname, jint baudrate,
        jint databits, jint parity, jint stopbits, jint flow) {
    (void) cls;
    if (portname == NULL) {
        return -1;
    }
    const char *path = (*env)->GetStringUTFChars(env, portname, NULL);
    int fd = open(path, O_RDWR | O_NOCTTY | O_NONBLOCK);
    (*env)->ReleaseStringUTFChars(env, portname, path);
    if (fd < 0) {
        return -1;
    }
    if (configure(fd, baudrate, databits, parity, stopbits, flow) != 0) {
        close(fd);
        return -1;
    }
    return fd;
}

JNIEXPORT void JNICALL SSIO(close)(JNIEnv *env, jclass cls, jint handle) {
    (void) env; (void) cls;
    close(handle);
}

/* Waits up to 100 ms for data, so a reader polling in a loop sees a close soon. 0: none yet. */
JNIEXPORT jint JNICALL SSIO(read)(JNIEnv *env, jclass cls, jint handle, jbyteArray data,
        jint offset, jint length) {
    (void) cls;
    if (data == NULL || offset < 0 || length <= 0
            || offset + length > (*env)->GetArrayLength(env, data)) {
        return 0;
    }
    struct pollfd pfd = {handle, POLLIN, 0};
    if (poll(&pfd, 1, 100) <= 0 || !(pfd.revents & POLLIN)) {
        return 0;
    }
    jbyte buf[4096];
    ssize_t n = read(handle, buf, length < (jint) sizeof buf ? (size_t) length : sizeof buf);
    if (n <= 0) {
        return (n < 0 && errno != EAGAIN) ? -1 : 0;
    }
    (*env)->SetByteArrayRegion(env, data, offset, (jsize) n, buf);
    return (jint) n;
}

/* Writes all length bytes, waiting while the line is full; -1 on an error. */
JNIEXPORT jint JNICALL SSIO(write)(JNIEnv *env, jclass cls, jint handle, jbyteArray data,
        jint offset, jint length) {
    (void) cls;
    if (data == NULL || offset < 0 || length < 0
            || offset + length > (*env)->GetArrayLength(env, data)) {
        return -1;
    }
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    jint done = 0;
    while (done < length) {
        ssize_t n = write(handle, bytes + offset + done, (size_t) (length - done));
        if (n > 0) {
            done += (jint) n;
        } else if (n < 0 && errno == EAGAIN) {
            struct pollfd pfd = {handle, POLLOUT, 0};
            poll(&pfd, 1, 100);
        } else {
            done = -1;
            break;
        }
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return done;
}

JNIEXPORT jboolean JNICALL SSIO(drain)(JNIEnv *env, jclass cls, jint handle) {
    (void) env; (void) cls;
    return tcdrain(handle) == 0 ? JNI_TRUE : JNI_FALSE;
}

/* 1 or 0 for the modem line, -1 where the line has no modem status. */
static jint modem_bit(int fd, int bit) {
    int status;
    if (ioctl(fd, TIOCMGET, &status) != 0) {
        return -1;
    }
    return (status & bit) ? 1 : 0;
}

JNIEXPORT jint JNICALL SSIO(getModemStatusRTS)(JNIEnv *env, jclass cls, jint handle) {
    (void) env; (void) cls;
    return modem_bit(handle, TIOCM_RTS);
}

JNIEXPORT jint JNICALL SSIO(getModemStatusCTS)(JNIEnv *env, jclass cls, jint handle) {
    (void) env; (void) cls;
    return modem_bit(handle, TIOCM_CTS);
}

JNIEXPORT jint JNICALL SSIO(getModemStatusDSR)(JNIEnv *env, jclass cls, jint handle) {
    (void) env; (void) cls;
    return modem_bit(handle, TIOCM_DSR);
}

JNIEXPORT jint JNICALL SSIO(getModemStatusDTR)(JNIEnv *env, jclass cls, jint handle) {
    (void) env; (void) cls;
    return modem_bit(handle, TIOCM_DTR);
}

JNIEXPORT jint JNICALL SSIO(getModemStatusDCD)(JNIEnv *env, jclass cls, jint handle) {
    (void) env; (void) cls;
    return modem_bit(handle, TIOCM_CD);
}

JNIEXPORT jint JNICALL SSIO(getModemStatusRI)(JNIEnv *env, jclass cls, jint handle) {
    (void) env; (void) cls;
    return modem_bit(handle, TIOCM_RI);
}
