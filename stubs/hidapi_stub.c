/*
 * Stand-in for the Cysanix module, for trying the program on a machine that has none.
 * It is not hidapi and not the module's firmware: built into libhidapi-libusb.so, it is
 * loaded by hid4java only when the program is started with -Djna.library.path pointing
 * at its folder. It exports just the hidapi functions that hid4java calls, lists the
 * module ("Cysanix Ltd.") and one other HID device, and answers the bootloader commands
 * that UpdateHandler sends, holding the program memory area 0x1000..0x7fff.
 *
 * Plugging: when HIDAPI_STUB_PLUGGED names a file, the module is listed only while that
 * file exists; when it is unset, the module is always plugged in. After RESET_DEVICE the
 * module leaves the bus for about two seconds.
 */
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <wchar.h>

#define AREA_START 0x1000
#define AREA_END 0x8000
#define PACKET 64

/* Laid out as hid4java's HidDeviceInfoStructure. */
struct hid_device_info {
    char *path;
    unsigned short vendor_id, product_id;
    wchar_t *serial_number;
    unsigned short release_number;
    wchar_t *manufacturer_string, *product_string;
    unsigned short usage_page, usage;
    int interface_number;
    struct hid_device_info *next;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t answered = PTHREAD_COND_INITIALIZER;
static unsigned char flash[AREA_END];
static unsigned char reply[PACKET];
static int pending;
static time_t offBusUntil;
static int handle;

static int plugged(void) {
    const char *file = getenv("HIDAPI_STUB_PLUGGED");
    return (file == NULL || access(file, F_OK) == 0) && time(NULL) >= offBusUntil;
}

static struct hid_device_info *device(char *path, wchar_t *manufacturer, struct hid_device_info *next) {
    struct hid_device_info *info = calloc(1, sizeof *info);
    info->path = path;
    info->vendor_id = 0x1234;
    info->product_id = manufacturer ? 0x0001 : 0x0002;
    info->manufacturer_string = manufacturer;
    info->next = next;
    return info;
}

int hid_init(void) {
    memset(flash, 0xff, sizeof flash);
    return 0;
}

int hid_exit(void) {
    return 0;
}

struct hid_device_info *hid_enumerate(unsigned short vendor_id, unsigned short product_id) {
    pthread_mutex_lock(&lock);
    struct hid_device_info *list = device("stub-other", NULL, NULL);
    if (plugged()) {
        list = device("stub-module", L"Cysanix Ltd.", list);
    }
    pthread_mutex_unlock(&lock);
    return list;
}

void hid_free_enumeration(struct hid_device_info *list) {
    while (list != NULL) {
        struct hid_device_info *next = list->next;
        free(list);
        list = next;
    }
}

void *hid_open_path(const char *path) {
    pthread_mutex_lock(&lock);
    void *dev = strcmp(path, "stub-module") == 0 && plugged() ? &handle : NULL;
    pthread_mutex_unlock(&lock);
    return dev;
}

void hid_close(void *dev) {
}

const wchar_t *hid_error(void *dev) {
    return NULL;
}

/* The sign status: 2 for an empty area, else 0 when the checksum matches the stored bytes. */
static int signStatus(int checksum) {
    unsigned sum = 0;
    int empty = 1;
    for (int a = AREA_START; a < AREA_END; a++) {
        empty &= flash[a] == 0xff;
        if (a != AREA_START + 6 && a != AREA_START + 7) {
            sum += flash[a];
        }
    }
    return empty ? 2 : ((0 - sum) & 0xffff) != checksum;
}

/* data[0] is the report ID, the 64-byte packet follows. */
int hid_write(void *dev, const unsigned char *data, size_t length) {
    const unsigned char *p = data + 1;
    unsigned long addr = p[1] | p[2] << 8 | (unsigned long) p[3] << 16 | (unsigned long) p[4] << 24;
    unsigned len = p[5];
    int inArea = addr >= AREA_START && addr + len <= AREA_END && len <= PACKET - 6;

    pthread_mutex_lock(&lock);
    memset(reply, 0, PACKET);
    reply[0] = p[0];
    switch (p[0]) {
        case 0x02: /* QUERY_DEVICE: one program memory area, then the end mark */
            reply[3] = 0x01;
            reply[4] = AREA_START >> 16;
            reply[5] = AREA_START >> 8 & 0xff;
            reply[6] = AREA_START & 0xff;
            reply[8] = (AREA_END - AREA_START) >> 16;
            reply[9] = (AREA_END - AREA_START) >> 8 & 0xff;
            reply[10] = (AREA_END - AREA_START) & 0xff;
            reply[12] = 0xff;
            reply[57] = 0x01;
            pending = 1;
            break;
        case 0x04: /* ERASE_DEVICE */
            memset(flash + AREA_START, 0xff, AREA_END - AREA_START);
            break;
        case 0x05: /* PROGRAM_DEVICE: the data is right-aligned */
            if (inArea) {
                memcpy(flash + addr, p + PACKET - len, len);
            }
            break;
        case 0x07: /* GET_DATA */
            if (inArea) {
                memcpy(reply + PACKET - len, flash + addr, len);
            }
            pending = 1;
            break;
        case 0x08: /* RESET_DEVICE */
            offBusUntil = time(NULL) + 2;
            break;
        case 0x09: /* SIGN_FLASH */
            reply[1] = signStatus(p[1] << 8 | p[2]);
            pending = 1;
            break;
    }
    pthread_cond_signal(&answered);
    pthread_mutex_unlock(&lock);
    return (int) length;
}

int hid_read_timeout(void *dev, unsigned char *data, size_t length, int milliseconds) {
    struct timespec until;
    clock_gettime(CLOCK_REALTIME, &until);
    until.tv_sec += milliseconds / 1000;
    until.tv_nsec += milliseconds % 1000 * 1000000L;
    if (until.tv_nsec >= 1000000000L) {
        until.tv_sec++;
        until.tv_nsec -= 1000000000L;
    }

    pthread_mutex_lock(&lock);
    while (!pending && pthread_cond_timedwait(&answered, &lock, &until) == 0) {
    }
    int n = 0;
    if (pending) {
        n = length < PACKET ? (int) length : PACKET;
        memcpy(data, reply, n);
        pending = 0;
    }
    pthread_mutex_unlock(&lock);
    return n;
}
