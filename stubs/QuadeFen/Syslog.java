package QuadeFen;

// Stand-in for the syslog library: the agent only constructs it.
public class Syslog {
}
