/*
 * Stand-in for the native library "serial_port" that com.lanritor.NativeSerialPort loads.
 * That class declares no native methods, so the library only has to exist for the class to load.
 * The build compiles this file into target/native/libserial_port.so for the tests.
 */
int serial_port_stand_in;
