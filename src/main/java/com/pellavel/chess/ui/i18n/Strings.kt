/*
 * Supplies the chess UI's texts in Chinese, English and Japanese, choosing one of the three
 * languages when the object is constructed. Each text is a getter or a small function that passes
 * its three translations to t, which returns the one for the stored language. Nothing is cached,
 * and the language cannot change for an instance, so switching language means building a new
 * Strings. The helpers at the end map the domain enums for game mode, difficulty, color and status
 * onto these texts, so callers can turn game state into a label without their own when blocks.
 */
package com.pellavel.chess.ui.i18n

import com.pellavel.chess.domain.ChessColor
import com.pellavel.chess.domain.ChessDifficulty
import com.pellavel.chess.domain.ChessGameMode
import com.pellavel.chess.domain.ChessStatus

/**
 * language is private and read-only, so every text read from one instance comes out in the same
 * language; code that needs two languages at once must hold two instances.
 */
class Strings(private val language: AppLanguage) {
    companion object {
        /**
         * Each call asks AppLanguage.from() for the language again, and instances built earlier
         * keep the language they were given.
         */
        fun system(): Strings = Strings(AppLanguage.from())
    }

    /**
     * The arguments are positional in the order Chinese, English, Japanese, and all three are
     * plain strings, so swapping two would compile and show the wrong language. The when has no
     * else, so adding a constant to AppLanguage stops compilation here until it gets a branch, and
     * every caller then needs one more argument. Example: t("设置", "Settings", "設定") returns
     * "Settings" for EN and "設定" for JA.
     */
    private fun t(zh: String, en: String, ja: String): String = when (language) {
        AppLanguage.ZH -> zh
        AppLanguage.EN -> en
        AppLanguage.JA -> ja
    }

    // ── 通用 ──
    val appName: String get() = t("国际象棋", "Chess", "チェス")
    /**
     * scanToStart is the short label, and scanPrompt below is the longer sentence for the same
     * action; the English and Japanese versions are often shorter than the Chinese, so layouts
     * should be checked with the Chinese text.
     */
    val scanToStart: String get() = t("扫码开始", "Scan", "スキャン")
    val scanPrompt: String get() = t("扫描对手二维码，直接开始对局", "Scan opponent QR code to start", "相手のQRコードをスキャンして対局開始")
    val more: String get() = t("更多", "More", "その他")
    val team: String get() = t("团队", "Team", "チーム")
    val learning: String get() = t("学习", "Learn", "学習")
    val history: String get() = t("历史", "History", "履歴")
    val settings: String get() = t("设置", "Settings", "設定")
    val tip: String get() = t("提示", "Tip", "ヒント")
    val cancel: String get() = t("取消", "Cancel", "キャンセル")
    val undo: String get() = t("撤销一步", "Undo", "一手戻す")
    val restart: String get() = t("重新开始", "Restart", "やり直す")
    val gameOver: String get() = t("本局结束", "Game over", "対局終了")

    // ── 对局启动 ──
    val waitingPeerTitle: String get() = t("等待对方进入棋局", "Waiting for opponent", "相手の入室待ち")
    /**
     * The three versions are not literal translations of each other: the Chinese one carries more
     * detail than the English and Japanese ones.
     */
    val waitingPeerBody: String get() = t("本机已就绪。等对方也进入下棋页面并完成 game_ready 后才可以落子。", "This device is ready. Moves start after the opponent enters the board.", "この端末は準備完了です。相手も対局画面に入ると指せます。")
    val pairingConnectingTitle: String get() = t("正在连接对手", "Connecting", "相手に接続中")
    val pairingConnectingBody: String get() = t("扫码后会建立连接，然后双方进入下棋页面并等待就绪。", "After scanning, both devices connect and enter the board.", "スキャン後に接続し、双方が対局画面に入ります。")
    val pairingConnectedTitle: String get() = t("双方已连接", "Connected", "接続済み")
    val pairingConnectedBody: String get() = t("正在进入下棋页面，等待双方就绪后开始。", "Opening the board. Play starts when both sides are ready.", "対局画面に移動します。双方の準備後に開始します。")
    val retryScan: String get() = t("重新扫码", "Scan again", "再スキャン")

    // ── 游戏主页 ──
    val subtitleFaceToFace: String get() = t("面对面 · 轮流落子", "Over the board · take turns", "対面 · 交代で指す")
    val subtitleEngine: String get() = t("独立版 · 本地对战与深蓝棋擎", "Local play and Stockfish", "ローカル対局とStockfish")
    val teamBattle: String get() = t("团队作战", "Team game", "チーム対局")
    val takeTurns: String get() = t("轮流落子", "Take turns", "交代で指す")
    val teamLabel: String get() = t("团队", "Team", "チーム")
    val opponentLabel: String get() = t("对手", "Opponent", "相手")
    val turn: String get() = t("回合", "Move", "手数")
    /**
     * The first pair of capture labels names the sides by color, and the second pair names them as
     * player and engine; no helper here chooses between the pairs, so the caller picks them by
     * mode.
     */
    val whiteCaptures: String get() = t("白方吃子分", "White captures", "白の駒得")
    val blackCaptures: String get() = t("黑方吃子分", "Black captures", "黒の駒得")
    val yourCaptures: String get() = t("你吃子分", "Your captures", "あなたの駒得")
    val engineCaptures: String get() = t("电脑吃子分", "Engine captures", "エンジンの駒得")

    // ── 走棋小提示 ──
    val moveTipsTitle: String get() = t("走棋小提示", "Move tips", "指し手のヒント")
    /**
     * Three variants of the move tip, for two players, for play against the computer and for the
     * server-backed game; nothing in this class chooses among them.
     */
    val moveTipsTwoPlayer: String get() = t("白方先手。两位玩家轮流点击自己的棋子和目标格；王车易位、吃过路兵和升变都已支持。", "White moves first. Tap a piece then a square. Castling, en passant and promotion are supported.", "白が先手。自分の駒と行き先を順にタップ。キャスリング、アンパッサン、成りに対応。")
    val moveTipsVsComputer: String get() = t("白方先手。点击一个棋子查看合法落点，再点击目标格；王车易位、吃过路兵和升变都已支持。", "White moves first. Tap a piece to see legal squares, then tap the destination.", "白が先手。駒をタップして合法手を確認し、行き先をタップ。")
    val moveTipsServerBot: String get() = t("白方先手。你的着法会同步到团队服务器，服务器 Stockfish 返回黑方着法后自动更新棋盘。", "White moves first. Your move is sent to the team server; Stockfish replies as Black.", "白が先手。手はチームサーバーに送られ、Stockfishが黒で応じます。")

    // ── 状态（棋盘主文案 + 副提示） ──
    val whiteInCheckTwo: String get() = t("白方被将军了，请立即处理", "White is in check", "白がチェックされています")
    val blackInCheckTwo: String get() = t("黑方被将军了，请立即处理", "Black is in check", "黒がチェックされています")
    val youInCheck: String get() = t("你被将军了，请立即处理", "You are in check", "チェックされています")
    val engineInCheck: String get() = t("电脑被将军了，正在应对", "The engine is in check", "エンジンがチェックされています")
    /**
     * gameModeTitle maps only the mode titles; the matching subtitle lines below have no helper
     * and must be chosen by the caller.
     */
    val modeVsComputer: String get() = t("人机对战", "vs Computer", "対コンピュータ")
    val modeLocalTwo: String get() = t("本机双人", "Two players", "二人対戦")
    val modeTeam: String get() = t("团队作战", "Team battle", "チーム対戦")
    /**
     * States that the player takes White against the engine, which is why statusDetail reuses the
     * White-win detail for the player's win.
     */
    val modeVsComputerSub: String get() = t("你执白，黑方由深蓝棋擎应战", "You play White against Stockfish", "あなたは白、黒はStockfish")
    val modeLocalTwoSub: String get() = t("两位玩家轮流在同一台设备上对弈", "Two players take turns on this device", "この端末で二人が交代して対局")
    val modeTeamSub: String get() = t("团队成员轮流落子，棋谱会保留在团队对局中", "Team members take turns; the game is saved", "メンバーが交代で指し、棋譜は保存されます")
    /**
     * Difficulty labels, looked up through difficultyTitle; in English and Japanese the top level
     * shows the engine's name rather than a level word.
     */
    val diffBeginner: String get() = t("入门练习", "Beginner", "入門")
    val diffTactician: String get() = t("战术对手", "Tactician", "戦術")
    val diffAdvanced: String get() = t("高级挑战", "Advanced", "上級")
    val diffMaster: String get() = t("深蓝棋擎", "Stockfish", "Stockfish")
    val colorWhite: String get() = t("白方", "White", "白")
    val colorBlack: String get() = t("黑方", "Black", "黒")
    /**
     * Status texts come in pairs of a title and a detail, read through statusTitle and
     * statusDetail; changing the wording of one side should keep the pair consistent.
     */
    val statusPlayerTurn: String get() = t("轮到你了", "Your turn", "あなたの番")
    val statusPlayerTurnDetail: String get() = t("你执白棋，请选择要移动的棋子", "You play White. Choose a piece.", "白を持っています。駒を選んでください。")
    val statusBotThinking: String get() = t("电脑思考中", "Engine thinking", "エンジン思考中")
    val statusBotThinkingDetail: String get() = t("黑方正在寻找下一步", "Black is choosing a move", "黒が次の手を探しています")
    val statusWhiteTurn: String get() = t("白方回合", "White to move", "白の番")
    val statusWhiteTurnDetail: String get() = t("白方请选择要移动的棋子", "White: choose a piece", "白：動かす駒を選んでください")
    val statusBlackTurn: String get() = t("黑方回合", "Black to move", "黒の番")
    val statusBlackTurnDetail: String get() = t("黑方请选择要移动的棋子", "Black: choose a piece", "黒：動かす駒を選んでください")
    val statusYouWon: String get() = t("恭喜，你赢了！", "You won!", "勝ちました！")
    /**
     * The text credits White's attack, so statusDetail returns it both for PLAYER_WON and for
     * WHITE_WON.
     */
    val statusYouWonDetail: String get() = t("将死！白方完成了漂亮的进攻", "Checkmate! A fine attack by White", "チェックメイト！白の見事な攻め")
    val statusEngineWon: String get() = t("电脑获胜", "Engine won", "エンジンの勝ち")
    val statusEngineWonDetail: String get() = t("将死！再来一局继续练习吧", "Checkmate. Try another game.", "チェックメイト。もう一局どうぞ。")
    val statusWhiteWon: String get() = t("白方获胜", "White won", "白の勝ち")
    /**
     * There is no separate White-win detail; a White win takes its detail from statusYouWonDetail.
     */
    val statusBlackWon: String get() = t("黑方获胜", "Black won", "黒の勝ち")
    val statusBlackWonDetail: String get() = t("将死！黑方完成了漂亮的防守", "Checkmate! A fine defense by Black", "チェックメイト！黒の見事な守り")
    val statusDraw: String get() = t("和棋", "Draw", "引き分け")
    /**
     * The DRAW status carries no reason, so this single text names both stalemate and the
     * fifty-move rule whatever ended the game.
     */
    val statusDrawDetail: String get() = t("无合法走法或双方已足够久没有推进兵", "Stalemate or the 50-move rule", "ステイルメイト、または50手ルール")

    // ── 设置 ──
    val settingsTitle: String get() = t("设置", "Settings", "設定")
    val settingsSubtitle: String get() = t("设置会显示在团队成员列表和对局中", "Used in the team list and games", "チーム一覧と対局で使われます")
    val myName: String get() = t("我的名字", "My name", "名前")
    val myNameHint: String get() = t("保存后，新加入的团队和一对一本地 Wi‑Fi 连接都会使用这个名字。", "Saved name is used in teams and face-to-face Wi‑Fi games.", "保存した名前はチームとWi-Fi対局で使われます。")
    val playerName: String get() = t("玩家名字", "Player name", "プレイヤー名")
    /**
     * Only wording for the rule; this class does not check a name's length or emptiness.
     */
    val playerNameRule: String get() = t("不能为空，最多 20 个字符", "Required, up to 20 characters", "必須、20文字まで")
    val saveName: String get() = t("保存名字", "Save name", "名前を保存")
    /**
     * The name is inserted unchanged after a full-width colon in Chinese and Japanese and an ASCII
     * colon in English; an empty name leaves just the label and colon.
     */
    fun currentName(name: String): String = t("当前名字：$name", "Current name: $name", "現在の名前：$name")

    // ── 团队 ──
    val myTeams: String get() = t("我的团队", "My teams", "マイチーム")
    val teamDetail: String get() = t("团队详情", "Team details", "チーム詳細")
    val selectTeamHint: String get() = t("选择一个团队查看详情", "Choose a team", "チームを選んでください")
    val teamStatus: String get() = t("团队状态", "Team status", "チーム状態")
    val teamList: String get() = t("团队列表", "Teams", "チーム一覧")
    val startFaceToFace: String get() = t("先开始一局面对面下棋", "Start a face-to-face game", "対面対局を始める")
    val startFaceToFaceHint: String get() = t("开始后会直接显示二维码；棋友扫描后即可加入。", "A QR code appears; your opponent scans to join.", "QRコードを出して相手にスキャンしてもらいます。")
    val leaveTeam: String get() = t("离开团队", "Leave team", "チームを退出")
    val leaveTeamConfirm: String get() = t("离开后将不再接收这个团队的成员和对局同步，已保存的棋谱仍会保留。确定要离开吗？", "You will stop receiving this team’s updates. Saved games stay on this device. Leave?", "このチームの同期は止まります。保存済みの棋譜は残ります。退出しますか？")
    val leave: String get() = t("离开", "Leave", "退出")
    val faceToFaceReady: String get() = t("面对面下棋已准备好", "Face-to-face is ready", "対面対局の準備完了")
    val faceToFaceReadyHint: String get() = t("需要联机时再由你开启 Wi‑Fi 或蓝牙，棋谱会保存在本机。", "Turn on Wi‑Fi or Bluetooth when you want to play. Games are stored on this device.", "対局するときWi-FiまたはBluetoothをオンにします。棋譜はこの端末に保存されます。")
    val wifiRequiredHint: String get() = t("当前没有连接 Wi‑Fi。面对面 Wi‑Fi 对局需要双方连上同一 Wi‑Fi 后才能开启或扫码加入。", "Wi‑Fi is off. Face-to-face Wi‑Fi games need both phones on the same network.", "Wi-Fiに未接続です。対面Wi-Fi対局は同じWi-Fiに接続してください。")
    val openWifiSettings: String get() = t("打开 Wi‑Fi 设置", "Open Wi‑Fi settings", "Wi-Fi設定を開く")
    val enableWhenNeeded: String get() = t("需要联机时再开启", "Turn on when you want to play", "対局するときオンにする")
    val startWifi: String get() = t("开启 Wi‑Fi", "Start Wi‑Fi", "Wi-Fiを開始")
    val startBluetooth: String get() = t("开启蓝牙", "Start Bluetooth", "Bluetoothを開始")
    val scanToPlay: String get() = t("扫描二维码开始对局", "Scan QR to start", "QRをスキャンして開始")
    val connecting: String get() = t("正在连接", "Connecting", "接続中")
    val bothConnected: String get() = t("双方已连接", "Both connected", "双方接続済み")
    val connected: String get() = t("已连接", "Connected", "接続済み")
    val games: String get() = t("棋谱", "Games", "棋譜")
    val gamesEmptyFace: String get() = t("完成对局后，棋谱会保存在这里。", "Finished games appear here.", "終局後に棋譜がここに残ります。")
    /**
     * The Japanese text writes ${n} with braces because Kotlin identifiers may contain Unicode
     * letters, so "$n人" would be read as a variable named n人. Example: membersCount(3) gives "3
     * 位成员", "3 members" and "3人".
     */
    fun membersCount(n: Int) = t("$n 位成员", "$n members", "${n}人")
    /**
     * All three versions put two spaces between the label and the code.
     */
    fun inviteCode(code: String) = t("邀请码  $code", "Invite  $code", "招待コード  $code")
    val copyInvite: String get() = t("复制邀请", "Copy invite", "招待をコピー")
    val serverTeamHint: String get() = t("这是服务器团队，成员和邀请信息由服务器同步。", "This is a server team. Members sync from the server.", "サーバーチームです。メンバーはサーバーから同期されます。")
    val bluetoothQr: String get() = t("蓝牙对局二维码", "Bluetooth QR", "Bluetooth QR")
    val wifiQr: String get() = t("Wi‑Fi 对局二维码", "Wi‑Fi QR", "Wi-Fi QR")
    val bluetoothHostQr: String get() = t("蓝牙主机二维码", "Bluetooth host QR", "BluetoothホストQR")
    val lanHostQr: String get() = t("局域网主机二维码", "LAN host QR", "LANホストQR")
    val qrHintBluetooth: String get() = t("对方扫描后即建立连接，并一起进入下棋页面。", "After they scan, both enter the board.", "スキャン後に双方が対局画面へ。")
    val qrHintWifi: String get() = t("请让对方连接同一 Wi‑Fi 后扫描；扫码后即建立连接并一起进入下棋页面。", "Join the same Wi‑Fi, then scan. Both enter the board.", "同じWi-Fiに接続してスキャン。双方が対局画面へ。")
    val stopBluetooth: String get() = t("关闭蓝牙连接", "Stop Bluetooth", "Bluetoothを停止")
    val stopWifi: String get() = t("关闭 Wi‑Fi 连接", "Stop Wi‑Fi", "Wi-Fiを停止")
    val stopBluetoothHost: String get() = t("关闭蓝牙主机", "Stop Bluetooth host", "Bluetoothホストを停止")
    val stopLanHost: String get() = t("关闭局域网主机", "Stop LAN host", "LANホストを停止")
    val startLanHost: String get() = t("开启局域网主机", "Start LAN host", "LANホストを開始")
    val startBluetoothHost: String get() = t("开启蓝牙主机", "Start Bluetooth host", "Bluetoothホストを開始")
    val connectingBluetoothHost: String get() = t("正在连接蓝牙主机", "Connecting to Bluetooth host", "Bluetoothホストに接続中")
    val connectingBluetoothHint: String get() = t("如果系统弹出配对确认，请允许；连接失败可以重新扫码。", "Allow pairing if asked. Scan again if it fails.", "ペアリングを許可してください。失敗したら再スキャン。")
    val connectingLanHost: String get() = t("正在连接同一 Wi‑Fi 主机", "Connecting on the same Wi‑Fi", "同じWi-Fiのホストに接続中")
    val connectingLanHint: String get() = t("如果连接失败，可以重新扫码加入。", "If this fails, scan the QR again.", "失敗したらQRを再スキャン。")
    val wifiLanHint: String get() = t("同一 Wi‑Fi 或蓝牙都通过二维码加入；蓝牙只在后台查找二维码指定的主机名。", "Join over Wi‑Fi or Bluetooth via QR. Bluetooth looks up the host name from the QR.", "Wi-FiもBluetoothもQRで参加。BluetoothはQRのホスト名を探します。")
    val ongoingGames: String get() = t("进行中的对局", "Games in progress", "進行中の対局")
    val noOngoingTeamGames: String get() = t("当前没有进行中的团队对局。", "No team games in progress.", "進行中のチーム対局はありません。")
    /**
     * Only the message; the owner check itself is not done in this class.
     */
    val ownerCannotLeave: String get() = t("团队创建者不能直接离开团队。", "The team owner cannot leave.", "作成者はチームを退出できません。")

    // ── 团队首页 ──
    val teamMembers: String get() = t("团队成员", "Members", "メンバー")
    val inviteThenPlay: String get() = t("邀请棋友后即可约战", "Invite a friend, then play", "招待して対局")
    val inviteThenPlayHint: String get() = t("让对方扫描上面的二维码加入团队；在同一 Wi‑Fi 下开启局域网主机，就能直接同步落子。", "Have them scan the QR. On the same Wi‑Fi, start the LAN host to sync moves.", "QRをスキャンしてもらい、同じWi-FiでLANホストを開始すると手が同期されます。")
    val challenges: String get() = t("挑战", "Challenges", "挑戦")
    val noChallenges: String get() = t("还没有挑战，去成员列表发起一局吧。", "No challenges yet. Challenge someone in the member list.", "まだ挑戦はありません。メンバーから申し込んでください。")
    val teamGames: String get() = t("团队棋谱", "Team games", "チーム棋譜")
    val teamGamesEmpty: String get() = t("完成一局团队对战后，棋譜会出现在这里。", "Finished team games appear here.", "チーム対局が終わると棋譜がここに残ります。")
    val teamInviteQr: String get() = t("团队邀请二维码", "Team invite QR", "チーム招待QR")

    // ── 蓝牙二维码 ──
    fun bluetoothName(name: String) = t("蓝牙当前名称：$name", "Bluetooth name: $name", "Bluetooth名：$name")
    val bluetoothNameHint: String get() = t("如果二维码无法识别，请在系统蓝牙中连接此名称。", "If the QR fails, pair this name in system Bluetooth.", "QRが読めない場合はシステムBluetoothでこの名前に接続。")
    val discoverableOn: String get() = t("本机已允许被附近发现", "This phone is discoverable", "付近から発見できます")
    val discoverableOff: String get() = t("本机尚未允许被附近发现。对方按名称查找时需要这项设置；系统不允许 App 自行打开，需要你确认一次。", "This phone is not discoverable. The other device needs that to find you by name. Android requires your confirmation.", "付近から発見できません。名前で探すには許可が必要です。システム確認をタップしてください。")
    val allowDiscoverable: String get() = t("允许被附近发现", "Allow nearby discovery", "付近からの発見を許可")
    val openBluetoothSettings: String get() = t("打开蓝牙设置", "Open Bluetooth settings", "Bluetooth設定を開く")
    val qrConnected: String get() = t("扫码已连接，正在进入下棋页面", "QR connected. Opening the board.", "スキャン接続済み。対局画面へ。")
    /**
     * The Chinese and English results are the same text, and the address is inserted unchanged.
     */
    fun wifiIp(ip: String) = t("Wi‑Fi IP  $ip", "Wi‑Fi IP  $ip", "Wi-Fi IP  $ip")
    /**
     * The port is written through Int-to-string conversion with no digit grouping; port(8080)
     * gives "Port  8080" in English.
     */
    fun port(port: Int) = t("端口  $port", "Port  $port", "ポート  $port")
    val emulatorIpHint: String get() = t("这是模拟器虚拟网卡（常见 10.0.2.x），不是电脑 Wi‑Fi 的 192.168.x.x。真机扫这个码连不上模拟器；面对面请用真机开 Wi‑Fi 主机。", "This is the emulator NAT address (often 10.0.2.x), not the computer’s Wi‑Fi. A real phone cannot join. Use a real phone as Wi‑Fi host.", "これはエミュレータの仮想アドレス（多くは10.0.2.x）で、PCのWi-Fiではありません。実機からは接続できません。")

    // ── 其他弹窗/对话 ──
    val me: String get() = t("（我）", " (me)", "（自分）")
    val challengeBot: String get() = t("挑战机器人", "Challenge bot", "ボットに挑戦")
    val sendChallenge: String get() = t("发起挑战", "Challenge", "挑戦する")
    val acceptChallenge: String get() = t("接受挑战", "Accept", "受ける")
    val declineChallenge: String get() = t("拒绝", "Decline", "拒否")
    val continueGame: String get() = t("继续 →", "Continue →", "続ける →")
    /**
     * Braces are needed for the same reason as in membersCount; steps(12) gives "12 步", "12 moves"
     * and "12手".
     */
    fun steps(n: Int) = t("$n 步", "$n moves", "${n}手")
    val learningTitle: String get() = t("棋谱学习", "Lessons", "棋譜学習")
    val learningSubtitle: String get() = t("用短棋谱掌握实用的开局与战术", "Short games for openings and tactics", "短い棋譜で序盤と戦術を学ぶ")
    val howToLearn: String get() = t("怎么学", "How to study", "学び方")
    val howToLearnHint: String get() = t("先点“下一步”观察每一手的目的，再尝试自己预测对方的回应；熟悉后可以使用自动播放复习。", "Tap Next to see each idea, then try to guess the reply. Use autoplay to review.", "「次へ」で一手ずつ確認し、相手の応手を予想。慣れたら自動再生で復習。")
    val chooseLesson: String get() = t("选择一组棋谱", "Choose a lesson", "棋譜を選ぶ")
    val preparingBoard: String get() = t("正在准备棋盘", "Preparing the board", "盤面を準備中")
    val preparingBoardHint: String get() = t("马上可以逐步查看这组棋譜。", "You can step through this game in a moment.", "まもなくこの棋譜を手順で見られます。")
    val keyIdea: String get() = t("学习重点", "Key idea", "ポイント")
    fun keyIdeaLine(idea: String) = t("学习重点：$idea", "Key idea: $idea", "ポイント：$idea")
    val historyTitle: String get() = t("对弈历史", "Game history", "対局履歴")
    val importPgn: String get() = t("导入 PGN", "Import PGN", "PGNを取り込む")
    /**
     * Both count labels put the number after the word in every language; allCount(5) gives "All 5"
     * in English.
     */
    fun allCount(n: Int) = t("全部 $n", "All $n", "すべて $n")
    fun favoriteCount(n: Int) = t("收藏 $n", "Saved $n", "保存 $n")
    val previousPage: String get() = t("上一页", "Previous", "前へ")
    val nextPage: String get() = t("下一页", "Next", "次へ")
    val deleteGameTitle: String get() = t("删除这盘棋谱？", "Delete this game?", "この棋譜を削除しますか？")
    val deleteGameBody: String get() = t("删除后将无法在历史记录中恢复这盘对局。", "This game cannot be restored from history.", "履歴から復元できません。")
    val confirmDelete: String get() = t("确认删除", "Delete", "削除する")
    val delete: String get() = t("删除", "Delete", "削除")
    val importPgnTitle: String get() = t("导入 PGN 棋谱", "Import PGN", "PGNを取り込む")
    val importPgnHint: String get() = t("粘贴标准 PGN 文本后，棋谱会新增到对弈历史并支持回放。", "Paste standard PGN to add a game you can replay.", "標準PGNを貼ると履歴に追加され、再生できます。")
    val pasteClipboard: String get() = t("从剪贴板粘贴", "Paste from clipboard", "クリップボードから貼付")
    val pgnText: String get() = t("PGN 文本", "PGN text", "PGNテキスト")
    val addToHistory: String get() = t("添加到历史", "Add to history", "履歴に追加")
    val previousMove: String get() = t("上一步", "Previous", "前の手")
    val nextMove: String get() = t("下一步", "Next", "次の手")
    val autoplay: String get() = t("自动播放", "Autoplay", "自動再生")
    val stopAutoplay: String get() = t("停止", "Stop", "停止")
    val pgnLabel: String get() = t("棋谱（PGN）", "PGN", "棋譜（PGN）")
    val copied: String get() = t("已复制", "Copied", "コピー済み")
    val copyPgn: String get() = t("复制 PGN", "Copy PGN", "PGNをコピー")
    val noMoves: String get() = t("暂无落子", "No moves yet", "まだ手がありません")
    val engineAnalysis: String get() = t("深蓝局面分析", "Stockfish analysis", "Stockfish局面分析")
    val downloadAi: String get() = t("下载 AI 数据", "Download engine data", "エンジンデータを入手")
    val engineThinkingPosition: String get() = t("深蓝正在计算当前局面…", "Stockfish is analyzing…", "Stockfishが局面を計算中…")
    /**
     * The move is inserted as given, so its notation stays the same in every language; only the
     * label around it changes.
     */
    fun suggestedMove(move: String) = t("建议下一步：$move", "Suggested: $move", "推奨手：$move")
    val analyzePosition: String get() = t("分析此局面", "Analyze position", "この局面を分析")
    val gameSummary: String get() = t("本局总结", "Game summary", "対局のまとめ")
    val inProgress: String get() = t("进行中", "In progress", "進行中")
    /**
     * A longer sentence than wifiRequiredHint, telling the user to connect in the system settings
     * before continuing.
     */
    val wifiRequired: String get() = t("面对面 Wi‑Fi 需要对局双方连接同一 Wi‑Fi。请先在系统设置中连接 Wi‑Fi 再继续。", "Face-to-face Wi‑Fi needs both phones on the same network. Connect to Wi‑Fi first.", "対面Wi-Fiは同じWi-Fiへの接続が必要です。先にWi-Fiに接続してください。")

    // ── enum 辅助 ──
    fun gameModeTitle(mode: ChessGameMode): String = when (mode) {
        // The when has no else, so a new ChessGameMode constant stops compilation here until it
        // gets a title; this holds for all the enum helpers below except checkDetail.
        ChessGameMode.VS_COMPUTER -> modeVsComputer
        ChessGameMode.LOCAL_TWO_PLAYER -> modeLocalTwo
        ChessGameMode.TEAM_BATTLE -> modeTeam
    }

    /**
     * Each difficulty level maps to exactly one label; two levels never share one.
     */
    fun difficultyTitle(value: ChessDifficulty): String = when (value) {
        ChessDifficulty.STOCKFISH_BEGINNER -> diffBeginner
        ChessDifficulty.STOCKFISH_TACTICIAN -> diffTactician
        ChessDifficulty.STOCKFISH_ADVANCED -> diffAdvanced
        ChessDifficulty.STOCKFISH_MASTER -> diffMaster
    }

    /**
     * Maps a side to the same color words used in the status texts.
     */
    fun colorTitle(color: ChessColor): String = when (color) {
        ChessColor.WHITE -> colorWhite
        // This branch builds its text with t directly, using the same three strings as colorBlack,
        // so a wording change must be made in both places.
        ChessColor.BLACK -> t("黑方", "Black", "黒")
    }

    /** 状态主文案 */
    fun statusTitle(status: ChessStatus): String = when (status) {
        // All nine ChessStatus values are listed without an else, and statusDetail lists the same
        // nine, so adding a status means adding a branch to both functions before either compiles.
        ChessStatus.PLAYER_TURN -> statusPlayerTurn
        ChessStatus.BOT_THINKING -> statusBotThinking
        ChessStatus.WHITE_TURN -> statusWhiteTurn
        ChessStatus.BLACK_TURN -> statusBlackTurn
        ChessStatus.PLAYER_WON -> statusYouWon
        ChessStatus.BOT_WON -> statusEngineWon
        ChessStatus.WHITE_WON -> statusWhiteWon
        ChessStatus.BLACK_WON -> statusBlackWon
        ChessStatus.DRAW -> statusDraw
    }

    /** 状态副提示文案 */
    fun statusDetail(status: ChessStatus): String = when (status) {
        ChessStatus.PLAYER_TURN -> statusPlayerTurnDetail
        ChessStatus.BOT_THINKING -> statusBotThinkingDetail
        ChessStatus.WHITE_TURN -> statusWhiteTurnDetail
        ChessStatus.BLACK_TURN -> statusBlackTurnDetail
        // Both statuses describe White delivering mate, so they share one detail text: for
        // PLAYER_WON in English the result is "Checkmate! A fine attack by White".
        ChessStatus.PLAYER_WON, ChessStatus.WHITE_WON -> statusYouWonDetail
        ChessStatus.BOT_WON -> statusEngineWonDetail
        ChessStatus.BLACK_WON -> statusBlackWonDetail
        ChessStatus.DRAW -> statusDrawDetail
    }

    /** 被将军时的副提示；对局已结束时为 null */
    fun checkDetail(status: ChessStatus): String? = when (status) {
        // Chooses the wording only by whose move it is; whether the king is actually in check is
        // decided by the caller. BOT_THINKING means the engine is to move, so it gets the
        // engine-in-check text, and BLACK_TURN in English gives "Black is in check". Because of
        // the else branch, a new status added later returns null here without any compile error,
        // unlike the two helpers above.
        ChessStatus.PLAYER_TURN -> youInCheck
        ChessStatus.BOT_THINKING -> engineInCheck
        ChessStatus.WHITE_TURN -> whiteInCheckTwo
        ChessStatus.BLACK_TURN -> blackInCheckTwo
        else -> null
    }
}
