package milator.network;

public interface KeyVerifierListener {
	public void keyVerified(boolean succ, String msg);
}
