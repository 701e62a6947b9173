/*
 * Holds a fixed, in-memory catalog of opening and tactics lessons, each pairing Chinese display
 * text with a scripted sequence of moves. The list is built once, when the object is first
 * accessed, and its List type is read-only, so every caller shares the same lesson instances. Each
 * entry ties a string id and a numeric board id to a title, a subtitle, a coaching note, a concept
 * note and a move list. Three entries also name a status that their move sequence is expected to
 * reach.
 */
package com.pellavel.chess.domain

/**
 * Every lesson has its own string id and its own customBoardId. The board ids run consecutively
 * from 9001 to 9019 in list order, so a new lesson should take unused values for both. Nothing
 * here checks that ids are unique, so a duplicate would only show up wherever the catalog is
 * searched by id. Each subtitle joins two short phrases with a middle dot that has two spaces on
 * each side.
 */
object ChessLessons {
    /**
     * Each move is written as four characters, the from-square followed by the to-square, and no
     * move in the list has a promotion suffix. Castling is written as the king's two-square step,
     * such as e1g1 for the short side or e1c1 in opera-game for the long side. Every sequence
     * starts from the standard initial position with White to move, so even indexes are White's
     * moves and an odd-length list ends on a White move. For example, scholars-mate has seven
     * moves, and its last, at index 6, is h5f7, which gives mate. Opera-game's thirty-three moves
     * end with the mate d1d8, and legal-trap's thirteen end with the mate c3d5.
     */
    val all = listOf(
        ChessLesson(
            id = "sicilian",
            customBoardId = 9001,
            title = "西西里防御",
            subtitle = "黑方应对  ·  入门开局",
            coach = "黑方用 c5 从侧面挑战白方的中心，是对付 1.e4 最常见的选择之一。",
            concept = "白方先发展马并推进 d4；黑方争取用 c5 和 ...d6 反击中心，双方通常会得到积极的对攻。",
            moves = listOf("e2e4", "c7c5", "g1f3", "d7d6", "d2d4", "c5d4", "f3d4", "g8f6", "b1c3", "a7a6"),
        ),
        ChessLesson(
            id = "italian",
            customBoardId = 9002,
            title = "意大利开局",
            subtitle = "白方主动  ·  发展子力",
            coach = "白方快速出马、出象并瞄准 f7，适合学习中心、发展和王的安全。",
            concept = "先控制中心，再发展轻子；不要过早重复移动同一个棋子，准备王车易位让王安全。",
            moves = listOf("e2e4", "e7e5", "g1f3", "b8c6", "f1c4", "g8f6", "d2d3", "f8c5", "c2c3", "d7d6"),
        ),
        ChessLesson(
            id = "spanish",
            customBoardId = 9003,
            title = "西班牙开局",
            subtitle = "白方施压  ·  经典开局",
            coach = "白象走到 b5，给 c6 马施加压力，同时为中心争夺和王车易位做准备。",
            concept = "开局的目标不是立刻吃子，而是发展、控制中心并制造长期压力；白方通常会把象退到 a4。",
            moves = listOf("e2e4", "e7e5", "g1f3", "b8c6", "f1b5", "a7a6", "b5a4", "g8f6", "e1g1", "f8e7"),
        ),
        ChessLesson(
            id = "four-knights",
            customBoardId = 9004,
            title = "四马开局",
            subtitle = "双方稳健  ·  基础原则",
            coach = "双方都把马发展到中心附近，帮助初学者观察‘先出轻子、再保王安全’的节奏。",
            concept = "轻子优先发展，中心保持张力；完成王车易位后，再决定是推进兵还是继续调动子力。",
            moves = listOf("e2e4", "e7e5", "g1f3", "b8c6", "b1c3", "g8f6", "f1b5", "f8b4", "e1g1", "e8g8"),
        ),
        ChessLesson(
            id = "castling",
            customBoardId = 9005,
            title = "王车易位示范",
            subtitle = "基础技巧  ·  王的安全",
            coach = "通过一组简单的中心发展，观察双方如何清空路线并完成王车易位。",
            concept = "王车易位通常能同时保护王并激活车；但易位前要确认王没有经过被攻击的格子。",
            moves = listOf("e2e4", "e7e5", "g1f3", "b8c6", "f1c4", "g8f6", "e1g1", "f8c5", "d2d3", "e8g8"),
        ),
        ChessLesson(
            id = "scholars-mate",
            customBoardId = 9006,
            title = "四步将死",
            subtitle = "简单对局  ·  识别威胁",
            coach = "一个很短的将杀示例，帮助初学者理解 f7 的弱点和‘将军 + 双重攻击’。",
            concept = "不要只顾着进攻；每一步都要检查对手的将军、吃子和直接威胁。熟悉这个陷阱，也要学会提前防守。",
            moves = listOf("e2e4", "e7e5", "f1c4", "b8c6", "d1h5", "g8f6", "h5f7"),
            targetStatus = ChessStatus.PLAYER_WON,
        ),
        ChessLesson(
            id = "scandinavian",
            customBoardId = 9007,
            title = "斯堪的纳维亚防御",
            subtitle = "中心争夺  ·  黑方反击",
            coach = "黑方直接用 d5 挑战 e4 兵，帮助孩子理解中心兵交换和发展节奏之间的关系。",
            concept = "白方用马发展并获得节奏，黑方收回后要尽快出子；吃回中心兵后也不要反复移动后。",
            moves = listOf("e2e4", "d7d5", "e4d5", "d8d5", "b1c3", "d5d8", "d2d4", "g8f6"),
        ),
        ChessLesson(
            id = "london-system",
            customBoardId = 9008,
            title = "伦敦系统入门",
            subtitle = "稳健布局  ·  轻子发展",
            coach = "白方用 d4、Nf3 和 Bf4 搭建稳固阵型，适合观察怎样一步步完成发展。",
            concept = "先让兵和轻子占据好位置，再考虑进攻；王车易位前要确认路线安全，也要留意对手的中心反击。",
            moves = listOf("d2d4", "d7d5", "g1f3", "g8f6", "c1f4", "e7e6", "e2e3", "f8d6", "f4g3", "e8g8"),
        ),
        ChessLesson(
            id = "scotch-game",
            customBoardId = 9009,
            title = "苏格兰开局",
            subtitle = "开放中心  ·  争取空间",
            coach = "中心兵很早交换，线路变得开阔，适合学习白方如何用马重新夺回中心。",
            concept = "中心打开后，发展子力和保护棋子同样重要；不要只看眼前的吃子，还要检查对手的将军和钉住。",
            moves = listOf("e2e4", "e7e5", "g1f3", "b8c6", "d2d4", "e5d4", "f3d4", "g8f6", "b1c3", "f8b4"),
        ),
        ChessLesson(
            id = "caro-kann",
            customBoardId = 9010,
            title = "卡罗康防御",
            subtitle = "黑方稳健  ·  保护中心",
            coach = "黑方用 c6 支持 d5，展示一种先保护中心、再发展子力的稳健思路。",
            concept = "中心兵需要同伴保护；白方可以发展并保持空间，黑方则要及时出象和出马，不要只顾守兵。",
            moves = listOf("e2e4", "c7c6", "d2d4", "d7d5", "b1c3", "d5e4", "c3e4", "c8f5"),
        ),
        ChessLesson(
            id = "french-defense",
            customBoardId = 9011,
            title = "法兰西防御",
            subtitle = "兵链观察  ·  计划入门",
            coach = "双方形成兵链和中心张力，适合孩子观察兵的方向会怎样影响后续计划。",
            concept = "兵链的根部通常更需要保护；推进前先想清楚目标，轻子要围绕中心和王的安全找到好位置。",
            moves = listOf("e2e4", "e7e6", "d2d4", "d7d5", "e4e5", "c7c5", "c2c3", "b8c6"),
        ),
        ChessLesson(
            id = "knight-fork",
            customBoardId = 9012,
            title = "马的双重攻击",
            subtitle = "基础战术  ·  马叉",
            coach = "白马跳到 f7，同时攻击黑后和 h8 车，帮助孩子认识‘一着攻击两个目标’。",
            concept = "发现战术机会时，先数清楚马能攻击哪些棋子；落子前也要确认自己的棋子有没有被对方吃掉。",
            moves = listOf("e2e4", "e7e5", "g1f3", "b8c6", "f1c4", "g8f6", "f3g5", "d7d5", "e4d5", "f6d5", "g5f7"),
        ),
        ChessLesson(
            id = "opera-game",
            customBoardId = 9013,
            title = "莫菲的歌剧院对局",
            subtitle = "经典名局  ·  发展与开放线路",
            coach = "一盘精彩的经典短局：白方快速发展、打开线路，最后用连续将军完成将杀。",
            concept = "棋子越早参与战斗，进攻越容易形成合力；牺牲前要确认有足够的子力和强制手段支持自己的计划。",
            moves = listOf("e2e4", "e7e5", "g1f3", "d7d6", "d2d4", "c8g4", "d4e5", "g4f3", "d1f3", "d6e5", "f1c4", "g8f6", "f3b3", "d8e7", "b1c3", "c7c6", "c1g5", "b7b5", "c3b5", "c6b5", "c4b5", "b8d7", "e1c1", "a8d8", "d1d7", "d8d7", "h1d1", "e7e6", "b5d7", "f6d7", "b3b8", "d7b8", "d1d8"),
            targetStatus = ChessStatus.WHITE_WON,
        ),
        ChessLesson(
            id = "queens-gambit",
            customBoardId = 9014,
            title = "后翼弃兵入门",
            subtitle = "中心选择  ·  发展计划",
            coach = "白方用 c4 兵支持中心，展示如何用一个小小的兵挑战黑方的 d5 兵。",
            concept = "开局要争夺中心，也要为轻子留出路线；接受或拒绝弃兵都不是目的，发展和王的安全更重要。",
            moves = listOf("d2d4", "d7d5", "c2c4", "e7e6", "b1c3", "g8f6", "c1g5", "f8e7", "e2e3", "e8g8"),
        ),
        ChessLesson(
            id = "kings-indian",
            customBoardId = 9015,
            title = "王翼印度防御",
            subtitle = "黑方反击  ·  王翼安全",
            coach = "黑方先让白方占据中心，再用王翼象和 d6 兵准备反击，适合观察不同的开局计划。",
            concept = "让出一些中心空间不等于放弃中心；黑方要快速出象、完成易位，再用兵和子力挑战白方中心。",
            moves = listOf("d2d4", "g8f6", "c2c4", "g7g6", "b1c3", "f8g7", "e2e4", "d7d6", "g1f3", "e8g8"),
        ),
        ChessLesson(
            id = "english-opening",
            customBoardId = 9016,
            title = "英国式开局",
            subtitle = "侧翼控制  ·  灵活布局",
            coach = "白方从 c 兵开始控制中心，说明不一定要先走 e 兵，也可以从侧翼影响中央格子。",
            concept = "控制中心不只有一种方法；先发展马和象，再决定中心如何打开，保持棋子之间的配合。",
            moves = listOf("c2c4", "e7e5", "b1c3", "g8f6", "g2g3", "d7d5", "c4d5", "f6d5", "f1g2"),
        ),
        ChessLesson(
            id = "pirc-defense",
            customBoardId = 9017,
            title = "皮尔茨防御",
            subtitle = "中心观察  ·  及时易位",
            coach = "黑方用 d6、Nf6 和 g6 灵活布置，帮助孩子理解先出子、再决定如何挑战中心。",
            concept = "灵活开局也要有节奏：轻子发展、象控制长对角线，后尽量少走几次，尽快让王安全。",
            moves = listOf("e2e4", "d7d6", "d2d4", "g8f6", "b1c3", "g7g6", "c1e3", "f8g7", "d1d2", "e8g8"),
        ),
        ChessLesson(
            id = "evans-gambit",
            customBoardId = 9018,
            title = "伊文思弃兵",
            subtitle = "主动进攻  ·  发展换空间",
            coach = "白方用 b4 兵赶象，主动放弃一个兵来换取发展速度和中心空间，是很有趣的进攻范例。",
            concept = "弃兵不是随便送子，而是换取明确的补偿；进攻时要让更多棋子尽快加入，而不是只用后单独冲锋。",
            moves = listOf("e2e4", "e7e5", "g1f3", "b8c6", "f1c4", "f8c5", "b2b4", "c5b4", "c2c3", "b4a5", "d2d4", "e5d4", "e1g1"),
        ),
        ChessLesson(
            id = "legal-trap",
            customBoardId = 9019,
            title = "莱格尔陷阱",
            subtitle = "经典战术  ·  诱饵与将杀",
            coach = "白方故意让后受到攻击，再用马和象连续将军，帮助孩子理解‘先看强制手段’。",
            concept = "看到自己的后被攻击时不要慌，先检查有没有将军、吃子或双重攻击；但模仿弃后前一定要确认后续攻击成立。",
            moves = listOf("e2e4", "e7e5", "g1f3", "d7d6", "f1c4", "c8g4", "b1c3", "g7g6", "f3e5", "g4d1", "c4f7", "e8e7", "c3d5"),
            targetStatus = ChessStatus.WHITE_WON,
        ),
    )
}
