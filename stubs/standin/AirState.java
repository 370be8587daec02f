/*
 * A plain stand-in for the air conditioner's Wi-Fi module (a device): the state it keeps, shared by
 * the module stand-in and the cloud stand-in. Not the real firmware.
 */
package standin;

/**
 * The 28-byte state as the screens read it: [0] room temperature + 100, [1..16] the last
 * set_air[1..16] ([3] mode, [4] set temperature - 16, [5] fan, [6..8] swing, [12] key category,
 * [13] power bit 0x01 and function bits), [17..20] energy in 1/100 kWh, [21..22] power in
 * 1/10000 kW, [23..24] voltage in 1/10 V, [25..26] current in 1/1000 A (all little-endian),
 * [27] backlight 0/1. The 32-byte form the screens also accept is 4 bytes (zero here) before it.
 * Room temperature and meter readings are plain values of this stand-in.
 */
public class AirState {

	public static final int SIZE = 28;

	private final byte[] state = new byte[SIZE];

	public AirState() {
		state[0] = (byte) (26 + 100); // room 26 C
		state[4] = 26 - 16; // set 26 C, mode 0 (auto), fan 0, power off
		put(17, 12345, 4); // 123.45 kWh
		put(21, 8500, 2); // 0.8500 kW
		put(23, 2200, 2); // 220.0 V
		put(25, 3864, 2); // 3.864 A
	}

	private void put(int at, int value, int n) {
		for (int i = 0; i < n; i++) {
			state[at + i] = (byte) (value >> (8 * i));
		}
	}

	/** A copy of the 28-byte state. */
	public synchronized byte[] bytes() {
		return state.clone();
	}

	/** The 32-byte form: 4 zero bytes, then the 28-byte state. */
	public synchronized byte[] bytes32() {
		byte[] b = new byte[SIZE + 4];
		System.arraycopy(state, 0, b, 4, SIZE);
		return b;
	}

	/** Applies a set_air control: state[1..16] = setAir[1..16] (setAir[0] is not kept). */
	public synchronized void control(byte[] setAir) {
		System.arraycopy(setAir, 1, state, 1, Math.min(16, setAir.length - 1));
	}

	/** Zeroes the energy counter. */
	public synchronized void clear() {
		put(17, 0, 4);
	}

	/** The room temperature the module measures, in C. */
	public synchronized void setRoom(int celsius) {
		state[0] = (byte) (celsius + 100);
	}

	public synchronized void setBacklight(int on) {
		state[27] = (byte) (on != 0 ? 1 : 0);
	}
}
