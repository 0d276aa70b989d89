/*
 * Starts the stand-ins for what the game talks to but this project does not rebuild: the sign-in
 * and billing service (PassportServer, HTTP) and the game server (GameServer, TCP), both on
 * loopback and sharing one set of accounts.
 *   java -cp target/classes standin.StandIns [httpPort [gamePort]]    (defaults 8080 and 9090)
 */
package standin;

public final class StandIns {
    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int gamePort = args.length > 1 ? Integer.parseInt(args[1]) : 9090;
        Accounts accounts = new Accounts();
        GameServer game = new GameServer(gamePort, accounts);
        PassportServer passport = new PassportServer(httpPort, accounts, game.getPort());
        game.start();
        passport.start();
        System.out.println("stand-in passport and billing: http://127.0.0.1:" + passport.getPort() + "/passport/");
        System.out.println("stand-in game server: 127.0.0.1:" + game.getPort());
        Thread.currentThread().join();
    }
}
