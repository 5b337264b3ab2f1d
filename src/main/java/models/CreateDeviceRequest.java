package models;

import model.DeviceStrategy;

/**
 * The name the SIM selection screen uses for the CreateDevice parameters; it is a DeviceStrategy.
 */
public class CreateDeviceRequest extends DeviceStrategy {
}
