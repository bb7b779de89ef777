/*
 * Plans and times moves for a four-axis stepper drive (X, Y, Z, A) and packs its settings into
 * byte buffers. Each call to line pushes a target point into a three-point window and plans the
 * segment between the two older points, using the newest point to judge how sharply the path turns
 * at that segment's end. The planned speed profile is split into up to three phases, each handed
 * to rs_tic, which converts millimetres into microsteps and step half-periods. microLine and
 * qMacroStep then walk the step edges of all axes and add the simulated duration to TimeTotal.
 * Axis positions in COORDINATE.pos and the SPEED records carry state from one call to the next,
 * while parameter_to_buffer and buffer_to_parameter exchange single settings chosen by an offset
 * code.
 */
package com.nordarex.nordarex;

import java.nio.ByteBuffer;

public class QOOBOS{
    static final int MSG_START = 0;
    static final int MSG_RUN = 1;
    static final int MSG_STOP = 2;

    /**
     * Offset codes name the settings exchanged by parameter_to_buffer and buffer_to_parameter; the
     * numeric value also decides the field size through get_size.
     */
    static final int M_POWER_FIRE = 1;
    static final int M_TYPE = 2;
    static final int M_WIFI_TYPE = 3;
    static final int Q_X_invert = 4;
    static final int Q_Y_invert = 5;
    static final int Q_Z_invert = 6;
    static final int Q_A_invert = 7;
    static final int M_POWER = 8;
    static final int M_CLEARNING = 9;
    static final int M_TOOL = 10;
    static final int M_RUN_STEP = 17;
    static final int M_TOTAL_WORK = 18;
    static final int M_TOTAL_TIME = 19;
    static final int M_SPEED_MUL = 20;
    static final int M_PORT = 21;
    static final int M_COM_SPEED = 22;
    static final int M_STEP_POINT = 23;
    static final int Q_X_mm = 24;
    static final int Q_X_v_start = 25;
    static final int Q_X_v_forsage = 26;
    static final int Q_X_v_time = 27;
    static final int Q_Y_mm = 28;
    static final int Q_Y_v_start = 29;
    static final int Q_Y_v_forsage = 30;
    static final int Q_Y_v_time = 31;
    static final int Q_Z_mm = 32;
    static final int Q_Z_v_start = 33;
    static final int Q_Z_v_forsage = 34;
    static final int Q_Z_v_time = 35;
    static final int Q_A_mm = 36;
    static final int Q_A_v_start = 37;
    static final int Q_A_v_forsage = 38;
    static final int Q_A_v_time = 39;
    static final int M_POINT_NAME = 160;
    static final int M_IP = 190;
    static final int M_PASSWORD = 220;

    static final int TOOL_N = 0;
    static final int TOOL_LN = 1;
    static final int TOOL_L = 2;
    static final int TOOL_LS = 3;
    static final int TOOL_D = 4;
    static final int TOOL_DS = 5;

    /**
     * Extra divisor of the step half-periods in rs_tic; at 1.0 it leaves them unchanged.
     */
    static final double SPEED2_MUL = 1.0;

    /**
     * Text settings exchanged through the size-30 offsets; they start as null, so requesting one
     * in parameter_to_buffer before it is set throws when getBytes is called on null.
     */
    String POINT;
    String PASSWORD;
    String IP;
    int PORT;
    byte TYPE = 0x00;
    byte WIFI = 0x00;
    byte TOOL =  0x00;
    byte TypeReturn=0x00;
    byte Iteration = 0x01;
    byte TypeStart=0x00;
    int RUN_STEP = 0;

    /**
     * Per-axis settings and state: invert, mm, v_start, v_forsage and v_time are configuration,
     * pos is the position already emitted in microsteps, A is the speed gain per minute computed
     * by begin, and New_Coord holds a target in microsteps that microLine turns into a relative
     * delta.
     */
    public class COORDINATE {
        byte invert;
        float mm;
        int v_start;
        int v_forsage;
        int v_time;
        long pos;

        double A;
        long New_Coord;
    }
    COORDINATE X = new COORDINATE()  ;
    COORDINATE Y = new COORDINATE()  ;
    COORDINATE Z = new COORDINATE()  ;
    COORDINATE A = new COORDINATE()  ;

    /**
     * Multiplies every feed passed to line; reset raises it to 1.6.
     */
    double SPEED_MUL = 1;
    double STEP_POINT = 0.35;
    int  CLEARNING = 3;

    double PI_05 = Math.PI/2;
    /**
     * Sum of the simulated step intervals added by qMacroStep; begin zeroes it and line never
     * does.
     */
    long TimeTotal = 0;

    /**
     * GL_B_fresh is the numerator of the step half-period in rs_tic, GL_APROXIMATE the shortest
     * phase length line will split off, and GL_DINAMIZM the factor that strengthens corner braking
     * when the next segment is much shorter.
     */
    static final double GL_B_fresh = 5.0e4D;
    static final double GL_APROXIMATE = 1.0e-4D;
    static final int GL_DINAMIZM = 10;

    public class GL_METRIK { // Точка, в абсолютной системе координат (мм)
        double X,Y,Z,A;
    }
    /**
     * Sliding window of points: line plans P_start to P_end and uses P_next only to measure the
     * turn after P_end.
     */
    GL_METRIK P_start = new GL_METRIK();
    GL_METRIK P_next = new GL_METRIK();
    GL_METRIK P_end = new GL_METRIK();

    public class SPEED { // В этой структуре хранятся скорости на границах блока и текущее ускорение
        double
                start,	// Начальное	//Vs
                forsage,	// Крейсерское	//Vf
                end,	// Конечное	//Ve
                a,	// Ускорение (замедление)
        // Проекции конечной скорости на оси
        Vx_end,Vy_end,Vz_end,Va_end;
    }
    /**
     * Speed records roll along with the points: SP_old holds the segment already planned,
     * SP_current the one being planned and SP_next the feed of the point just received.
     */
    SPEED SP_current = new SPEED();
    SPEED SP_next = new SPEED();
    SPEED SP_old = new SPEED();
    /**
     * Step counts and direction flags for one phase, filled by microLine and read by qMacroStep.
     */
    public class data_lpt {
        long x_step,y_step,z_step,a_step;
        int  x1,y1,z1,a1,x2,y2,z2,a2;
    } data_lpt MASK_PORT = new data_lpt();

    /**
     * Axis fields stay at zero here; reset, or loading the v_ settings and then calling begin,
     * must come before line, which divides by the accelerations that begin computes.
     */
    QOOBOS() {}

    /**
     * Loads default axis settings, with Y at 16 times the microsteps per mm and far lower speeds
     * than the other axes, then calls begin so the accelerations match them.
     */
    void reset ()
    {

        X.invert = 0x00;		// Инвертирование координаты
        X.mm = 40;		// Количество микрошагов на миллиметр
        X.v_start = 800;		// Параметры скорости, Гц
        X.v_forsage = 12500;		// Параметры скорости, Гц
        X.v_time = 60;		// Параметры разгона, мс
        X.pos = 0;			// текущее положение в шагах

        Y.invert = 00;		// Инвертирование координаты
        Y.mm = 640;		// Количество микрошагов на миллиметр
        Y.v_start = 60;		// Параметры скорости, Гц
        Y.v_forsage = 335;		// Параметры скорости, Гц
        Y.v_time = 400;		// Параметры разгона, мс
        Y.pos = 0;			// текущее положение в шагах

        Z.invert = 00;		// Инвертирование координаты
        Z.mm = 40;		// Количество микрошагов на миллиметр
        Z.v_start = 800;		// Параметры скорости, Гц
        Z.v_forsage = 12500;		// Параметры скорости, Гц
        Z.v_time = 60;		// Параметры разгона, мс
        Z.pos = 0;			// текущее положение в шагах

        A.invert = 00;		// Инвертирование координаты
        A.mm = 40;		// Количество микрошагов на миллиметр
        A.v_start = 800;		// Параметры скорости, Гц
        A.v_forsage = 12500;		// Параметры скорости, Гц
        A.v_time = 60;		// Параметры разгона, мс
        A.pos = 0;			// текущее положение в шагах

        SPEED_MUL = 1.6;

        begin();
    }

    /**
     * Derives each axis acceleration as the rise from v_start to v_forsage over v_time
     * milliseconds expressed in minutes: for X, (12500-800)/(60/60000) = 11,700,000; for Y,
     * (335-60)/(400/60000) = 41,250. buffer_to_parameter does not refresh A, so begin must run
     * again after any v_ setting changes.
     */
    void begin ()
    {
        // Ax = (V_forsage-V_start)/(T/60000), T в мс -> мин
        X.A =  ((X.v_forsage - X.v_start)) / (X.v_time / 60000.);
        Y.A =  ((Y.v_forsage - Y.v_start)) / (Y.v_time / 60000.);
        Z.A =  ((Z.v_forsage - Z.v_start)) / (Z.v_time / 60000.);
        A.A =  ((A.v_forsage - A.v_start)) / (A.v_time / 60000.);
        TimeTotal = 0;
    }

    /**
     * A point equal to P_next is ignored unless _L0 is 2. Otherwise the window shifts, and the
     * feed given with a point is stored in SP_next, so it governs the segment ending at that
     * point, which is planned one call later.
     */
    void line (double _nX,double _nY,double _nZ,double _nA,double _Vf,int _L0) // (0 - исключить точку, 2 - принудительный расчет)
    {


        if (_nX != P_next.X || _nY != P_next.Y || _nZ != P_next.Z || _nA != P_next.A || _L0 == 2) {
            // The window shifts before P_next is overwritten, so the new segment runs from the old
            // end to the previous lookahead point.
            P_start.X = P_end.X;P_start.Y = P_end.Y;P_start.Z = P_end.Z;P_start.A = P_end.A;

            P_end.X = P_next.X;P_end.Y = P_next.Y;P_end.Z = P_next.Z;P_end.A = P_next.A;


            /** Блок переноса следующего из самого старого */
            speed_equally (SP_old, SP_current);
            speed_equally (SP_current,SP_next);
            /** */

            SP_current.start = SP_old.end;// Начальная скорость = конечной предыдущего

            P_next.X = _nX; P_next.Y = _nY; P_next.Z = _nZ; P_next.A = _nA;

            SP_next.forsage = SPEED_MUL*_Vf;


            // With _L0 equal to 0 the point only enters the window, and no motion is planned for
            // this segment.
            if (_L0 != 0) { // Если нет холостой точки
                double _dX = 0.0D, _dY = 0.0D, _dA = 0.0D, _dZ = 0.0D;



                _dX = Math.abs (P_end.X-P_start.X);
                _dY = Math.abs (P_end.Y-P_start.Y);
                _dZ = Math.abs (P_end.Z-P_start.Z);
                _dA = Math.abs (P_end.A-P_start.A);

                // A zero-length segment is dropped unless planning is forced with _L0 equal to 2.
                if (0.0d == _dX && 0.0d == _dY && 0.0d == _dZ && 0.0d == _dA &&_L0 != 2 ) return;

                double _dS = Math.sqrt (_dX*_dX + _dY*_dY+ _dZ*_dZ+_dA*_dA);

                // Length of the following segment, used only to strengthen corner braking below.
                double _dS_next = Math.sqrt (Math.abs((P_end.X-P_next.X)*(P_end.X-P_next.X))+Math.abs((P_end.Y-P_next.Y)*(P_end.Y-P_next.Y))+Math.abs((P_end.Z-P_next.Z)*(P_end.Z-P_next.Z))+Math.abs((P_end.A-P_next.A)*(P_end.A-P_next.A)));


                double _dV = 1.0d,_dVfX,_dVfY, _dVfZ, _dVfA;
                // _dV is first the travel time at the feed, so dividing each axis distance by it
                // gives that axis's share of the feed; with a zero feed it stays 1.
                if (0.0d != SP_current.forsage) _dV = _dS / SP_current.forsage;

                _dVfX = _dX / _dV;
                _dVfY = _dY / _dV;
                _dVfZ = _dZ / _dV;
                _dVfA = _dA / _dV;

                {

                    // Scales the feed by the smallest ratio of an axis limit to its projection.
                    // Example: dX 3 and dY 4 give dS 5, a feed of 1000 gives projections 600 and
                    // 800, and Y.v_forsage 335 scales everything by 0.41875, so the feed becomes
                    // 418.75 and the Y projection exactly 335.
                    if (_dVfX > X.v_forsage)_dV = Math.min (1.0d, X.v_forsage/_dVfX);
                    else _dV = 1.0d;
                    if (_dVfY > Y.v_forsage)_dV = Math.min (_dV, Y.v_forsage/_dVfY);
                    if (_dVfZ > Z.v_forsage)_dV = Math.min (_dV, Z.v_forsage/_dVfZ);
                    if (_dVfA > A.v_forsage)_dV = Math.min (_dV, A.v_forsage/_dVfA);

                    SP_current.forsage *= _dV; // Скорость максимально допустима

                    _dVfX *= _dV; // Приведение проекции скорости
                    _dVfY *= _dV; // ^
                    _dVfZ *= _dV; // ^
                    _dVfA *= _dV; // ^





                    // Acceleration is the smallest X.A..A.A among axes that move. If none moves,
                    // it keeps the large sentinel.
                    SP_current.a = 999999999999999.0D;
                    if (0.0 != _dX) if (SP_current.a > X.A)  SP_current.a = X.A;
                    if (0.0 != _dY) if (SP_current.a > Y.A )  SP_current.a = Y.A;
                    if (0.0 != _dZ) if (SP_current.a > Z.A )  SP_current.a = Z.A;
                    if (0.0 != _dA) if (SP_current.a >  A.A )  SP_current.a = A.A;

                }

                {
                    {
                        // Start speed: each moving axis gets the ratio of its allowed start (the
                        // larger of its previous end projection and v_start, capped at its
                        // projection) to its projection; the smallest ratio is applied to the
                        // feed, and the result is held at 1 or more.
                        if (_dX != 0.0) _dV = Math.min(999999999999999.0, Math.min (Math.max(SP_old.Vx_end,X.v_start),_dVfX)/_dVfX);
                        else _dV = 999999999999999.0;
                        if (_dY != 0.0) _dV = Math.min(_dV ,Math.min (Math.max(SP_old.Vy_end,Y.v_start),_dVfY)/_dVfY);

                        if (_dZ != 0.0) _dV = Math.min(_dV ,Math.min (Math.max(SP_old.Vz_end,Z.v_start),_dVfZ)/_dVfZ);

                        if (_dA != 0.0) _dV = Math.min(_dV ,Math.min (Math.max(SP_old.Va_end,A.v_start),_dVfA)/_dVfA);
                        if (_dV*SP_current.forsage >= 1.0D)  SP_current.start = _dV*SP_current.forsage;
                        else SP_current.start = 1.0D; //limit

                    }


                    // Проекции начальной скорости
                    double _dVsX = _dVfX*_dV;
                    double _dVsY = _dVfY*_dV;
                    double _dVsZ = _dVfZ*_dV;
                    double _dVsA = _dVfA*_dV;


                    // Предельная скорость, достижимая на отрезке
                    double _dVmax = Math.min(Math.sqrt (SP_current.start * SP_current.start + 2.0D*SP_current.a * _dS), SP_current.forsage);

                    // Торможение перед поворотом, по углу между отрезками
                    double _dAngle;
                    // Angle returns twice the turning angle at P_end, clamped here to PI/2, and a
                    // forced point takes the full PI/2. A straight continuation gives 0, a 22.5
                    // degree turn gives PI/4 and halves the end speed, and any turn of 45 degrees
                    // or more brings the end speed to zero.
                    if (_L0 == 2) _dAngle = PI_05;
                    else _dAngle = Math.min(PI_05, Angle(P_start, P_end, P_next));
                    // When this segment is more than twice as long as the next, the angle is
                    // multiplied by 10 and by the length ratio, then clamped; with dS 10 and
                    // dS_next 4, an angle of 0.01 becomes 0.25.
                    if (_dS > _dS_next * 2.0) _dAngle = Math.min(PI_05, _dAngle * GL_DINAMIZM * (_dS > _dS_next ? _dS / _dS_next : 1.0));

                    SP_current.end = Math.min(_dVmax - _dAngle * _dVmax / PI_05, _dVmax);

                    /* Текущая Проекция скорости */

                    double __dVx,__dVy, __dVz, __dVa;
                    double _dE = 0.0D;
                    // _dE is the end speed as a fraction of the feed. Each moving axis may end at
                    // that fraction of its projection, but no lower than its v_start and no higher
                    // than the projection, and the smallest of these ratios applies to every axis.
                    if (SP_current.forsage != 0.0) _dE = SP_current.end / SP_current.forsage ;
                    if (0.0 != _dX) _dV = Math.min(999999999999999.0, Math.min (_dVfX, Math.max(_dVfX*_dE,X.v_start))/_dVfX);
                    else _dV = 999999999999999.0;
                    if (0.0 != _dY) _dV = Math.min(_dV,Math.min(_dVfY,Math.max(_dVfY*_dE,Y.v_start))/_dVfY);
                    if (0.0 != _dZ) _dV = Math.min(_dV,Math.min(_dVfZ,Math.max(_dVfZ*_dE,Z.v_start))/_dVfZ);

                    if (0.0 != _dA) _dV = Math.min(_dV,Math.min(_dVfA,Math.max(_dVfA*_dE,A.v_start))/_dVfA);

                    __dVx = _dVfX*_dV;
                    __dVy = _dVfY*_dV;
                    __dVz = _dVfZ*_dV;
                    __dVa = _dVfA*_dV;

                    // These end projections become SP_old's on the next call and bound that
                    // segment's start speed.
                    SP_current.Vx_end = __dVx;
                    SP_current.Vy_end = __dVy;
                    SP_current.Vz_end = __dVz;

                    SP_current.Va_end = __dVa;

                    // Подогнать коэффициент, по уже расчитанным подходящим скоростям
                    double _dNewForsage = Math.sqrt(__dVx * __dVx+__dVy * __dVy+__dVz * __dVz+__dVa * __dVa);


                    // Peak of a profile that accelerates from the start speed and decelerates to
                    // the end speed at the same rate, v² = (2aS + vs² + ve²)/2, capped by _dVmax.
                    _dV = Math.min (Math.sqrt ((_dS*2*SP_current.a + SP_current.start*SP_current.start+_dNewForsage*_dNewForsage )/2),_dVmax);
                    double _dVk = _dV / SP_current.forsage; // Доля крейсерской скорости

                    // If the peak cannot exceed the start or end speed, or all three speeds match,
                    // the segment becomes one ramp, with the acceleration refitted to reach the
                    // end speed exactly over dS.
                    if  (_dV < SP_current.start - 0.001 || _dV < _dNewForsage - 0.001 || SP_current.start == _dV  &&_dV == _dNewForsage ) {
                        // decrease maxispeed
                        SP_current.a = (_dNewForsage*_dNewForsage-SP_current.start*SP_current.start) / (2*_dS);
                        rs_tic(P_end,_dVsX,_dVsY,_dVsZ,_dVsA,__dVx,__dVy,__dVz,__dVa,SP_current.start);
                    } else {
                        // The peak stays below the feed, so the profile is a triangle: accelerate
                        // to _dV, then decelerate to the end speed.
                        if (_dV < SP_current.forsage) {
                            // Distance needed to brake from _dV to the end speed at rate a, which
                            // reduces to (_dV² - end²)/(2a); _forsageLength is then the length of
                            // the rising ramp before it.
                            double _descendLength = -((_dNewForsage-_dV)/SP_current.a * _dV + SP_current.a*((_dNewForsage-_dV)/SP_current.a)*((_dNewForsage-_dV)/SP_current.a)/2);
                            double _forsageLength = _dS-_descendLength;
                            // A phase shorter than GL_APROXIMATE is not split off; the whole
                            // segment goes out as one ramp.
                            if (_forsageLength < GL_APROXIMATE || _descendLength < GL_APROXIMATE) {

                                rs_tic (P_end,_dVsX,_dVsY,_dVsZ,_dVsA,__dVx,__dVy,__dVz,__dVa,SP_current.start);
                            } else {
                                // _asr is the point where the rise ends, found by linear
                                // interpolation along the segment.
                                GL_METRIK _asr = rs_point (P_start,
                                        P_end,
                                        _forsageLength,
                                        _dS);

                                rs_tic (_asr,
                                        _dVsX,
                                        _dVsY,
                                        _dVsZ,
                                        _dVsA,
                                        _dVfX*_dVk,
                                        _dVfY*_dVk,
                                        _dVfZ*_dVk,
                                        _dVfA*_dVk,
                                        SP_current.start);
                                rs_tic(P_end,_dVfX*_dVk,_dVfY*_dVk,_dVfZ*_dVk,_dVfA*_dVk, __dVx,__dVy,__dVz,__dVa,_dV);
                            }
                        } else { // Разгон, крейсерский участок, замедление
                            // The rising distance from start to _dV is t·vs + a·t²/2 with t = (_dV
                            // - start)/a, and _restLength is what remains after it.
                            double _dAcc = _dV - SP_current.start;
                            double _restLength = _dS - (_dAcc / SP_current.a * SP_current.start
                                    + SP_current.a * (_dAcc / SP_current.a) * (_dAcc / SP_current.a) / 2.0);

                            // Falling distance from _dV to the end speed, again (_dV² -
                            // end²)/(2a); the cruise is what lies between the two ramps, and
                            // _accLength recovers the rising length from it.
                            double _dDec = _dNewForsage - _dV;
                            double _decLength = _dDec / -SP_current.a * _dV
                                    - SP_current.a * (_dDec / -SP_current.a) * (_dDec / -SP_current.a) / 2.0;

                            double _forsageLength = _restLength - _decLength;
                            double _accLength = _dS - _forsageLength - _decLength;

                            // _asr and _dsr bound the cruise, and the three rs_tic calls emit the
                            // rise, the constant-speed stretch and the fall in that order.
                            GL_METRIK _asr = rs_point(P_start,
                                    P_end,
                                    _accLength,
                                    _dS
                            );

                            rs_tic(_asr,_dVsX,_dVsY,_dVsZ,_dVsA,_dVfX*_dVk,_dVfY*_dVk,_dVfZ*_dVk,_dVfA*_dVk,SP_current.start);

                            GL_METRIK _dsr = rs_point(P_start,
                                    P_end,
                                    _accLength + _forsageLength,
                                    _dS
                            );

                            rs_tic(_dsr,_dVfX*_dVk,_dVfY*_dVk,_dVfZ*_dVk,_dVfA*_dVk,_dVfX*_dVk,_dVfY*_dVk,_dVfZ*_dVk,_dVfA*_dVk,_dV);

                            rs_tic(P_end,_dVfX*_dVk,_dVfY*_dVk,_dVfZ*_dVk,_dVfA*_dVk,__dVx,__dVy,__dVz,__dVa,_dV);

                        }
                    }

                    // Stores the peak and end speed actually used; SP_current moves to SP_old on
                    // the next call.
                    SP_current.forsage = _dV;
                    SP_current.end = _dNewForsage;
                }



            }
        }
    }



    /**
     * Measures the turn at axisX1: it takes the cosine of the angle between the vectors back to
     * axisX0 and on to axisX2, subtracts its arccosine from PI and doubles the result, so a
     * straight line gives 0 and a right-angle turn gives PI.
     */
    double Angle (GL_METRIK axisX0,GL_METRIK axisX1,GL_METRIK axisX2){
        GL_METRIK vcoa = new GL_METRIK();
        GL_METRIK vcob = new GL_METRIK();
        vcoa.X = axisX0.X-axisX1.X;
            vcoa.Y = axisX0.Y-axisX1.Y;
            vcoa.Z = axisX0.Z-axisX1.Z;
            vcoa.A = axisX0.A-axisX1.A;

        vcob.X = axisX2.X-axisX1.X;
            vcob.Y = axisX2.Y-axisX1.Y;
            vcob.Z = axisX2.Z-axisX1.Z;
            vcob.A = axisX2.A-axisX1.A;

        double theta = (vcoa.X*vcob.X+vcoa.Y*vcob.Y+vcoa.Z*vcob.Z+vcoa.A*vcob.A)
                /(Math.sqrt(vcoa.X*vcoa.X+vcoa.Y*vcoa.Y+vcoa.Z*vcoa.Z+vcoa.A*vcoa.A)
                *Math.sqrt(vcob.X*vcob.X+vcob.Y*vcob.Y+vcob.Z*vcob.Z+vcob.A*vcob.A));

        // A cosine of 0.99999 or more, where the path doubles back on itself, yields 2·PI.
        if (0.99999 > theta ) theta = Math.PI - Math.acos(theta); else theta = Math.PI;

        return theta * 2;
    }

    /**
     * Linear interpolation along the segment: an L/Le of 0.25 puts the point a quarter of the way
     * from p0 to p1.
     */
    GL_METRIK rs_point(GL_METRIK p0,GL_METRIK p1,double L,double Le){

        GL_METRIK _ret = new GL_METRIK();
        _ret.X = p0.X +  L/Le * (p1.X - p0.X);
        _ret.Y = p0.Y +  L/Le * (p1.Y - p0.Y);
        _ret.Z = p0.Z +  L/Le * (p1.Z - p0.Z);
        _ret.A = p0.A +  L/Le * (p1.A - p0.A);

        return _ret;
    }

    /**
     * Emits one phase ending at cp, where the Vf* values are the axis speeds at the phase start
     * and the Ve* values those at its end. The axis with the most microsteps to go leads, and its
     * distance, microsteps per mm and speeds set the timing; on a tie the earlier axis in X, Y, Z,
     * A order keeps the lead.
     */
    void rs_tic(GL_METRIK cp,double Vfx,double Vfy,double Vfz,double Vfa,double Vex,double Vey,double Vez,double Vea, double Vs){

        int _dGipo;
        double _dTicLength;
        double _dMm; // микрошагов на мм ведущей оси

        // Distances in microsteps from the position already emitted; the int cast truncates any
        // fraction.
        int _dX = (int)Math.abs(cp.X*X.mm-X.pos);
        int _dY = (int)Math.abs(cp.Y*Y.mm-Y.pos);
        int _dZ = (int)Math.abs(cp.Z*Z.mm-Z.pos);
        int _dA = (int)Math.abs(cp.A*A.mm-A.pos);

        // Ведущая ось - с наибольшим числом шагов
        if (_dX > 0)
        {
            _dGipo = _dX;
            _dMm = X.mm;
            _dTicLength = _dGipo / _dMm;
        } else {
            _dGipo = 0;
            Vfx = 0.0; _dMm = 0.0; Vex = 0.0; _dTicLength = 0.0;
        }
        if (_dGipo < _dY) {
            _dMm = Y.mm;
            _dTicLength = _dY / _dMm;
            Vfx = Vfy; Vex = Vey;
            _dGipo = _dY;
        }

        if (_dGipo < _dZ) {
            _dMm = Z.mm;
            _dTicLength = _dZ / _dMm;
            Vfx = Vfz; Vex = Vez;
            _dGipo = _dZ;
        }

        if (_dGipo < _dA) {
            _dMm = A.mm;
            _dTicLength = _dA / _dMm;
            Vfx = Vfa; Vex = Vea;
            _dGipo = _dA;
        }

        // Phases of one microstep or less are skipped without updating pos, so their distance
        // carries over into the next call.
        if (_dGipo > 1) {
            double _dT1, _dT2;
            double _dAcc = 0.0;

            // Полупериоды шага на начальной и конечной скорости
            _dT1 = Round(GL_B_fresh /
                    (Vfx / 60.0 * _dMm) / 2. /
                    SPEED2_MUL);

            _dT2 = Round(GL_B_fresh /
                    (Vex / 60.0 * _dMm) / 2. / SPEED2_MUL);

            // _dAcc spreads the change from _dT1 to _dT2 over the lead axis's step count
            // (_dTicLength·_dMm) and stays 0 when both half-periods agree.
            if (_dT1 != _dT2) {
                _dAcc = (_dT1 - _dT2) / (_dT1 * _dT2 * 2.0 * _dTicLength * _dMm);
            }
            // Absolute targets in microsteps; microLine needs pos still at the old position to
            // turn them into deltas, so pos is updated only after it returns.
            X.New_Coord = ((long)  (cp.X*(X.mm)));
            Y.New_Coord = ((long)   (cp.Y*(Y.mm)));
            Z.New_Coord = ((long)  (cp.Z*(Z.mm)));
            A.New_Coord = ((long)   (cp.A*(A.mm)));

            microLine (_dT1, _dT2, _dAcc, Vs);

            X.pos = ((long) (cp.X*(X.mm)));
            Y.pos = ((long)  (cp.Y*(Y.mm)));
            Z.pos = ((long)  (cp.Z*(Z.mm)));
            A.pos = ((long)   (cp.A*(A.mm)));
        }
    }

    /**
     * Turns the absolute targets into signed deltas and stores each axis's magnitude in MASK_PORT,
     * with direction flag 0 for negative and 1 otherwise, before timing the move.
     */
    void microLine (double _add0, double _addn, double accel,  double scale  ) {

        X.New_Coord-=X.pos;
        Y.New_Coord-=Y.pos;
        Z.New_Coord-=Z.pos;
        A.New_Coord-=A.pos;


        MASK_PORT.x2 = 1;
        MASK_PORT.y2 = 1;
        MASK_PORT.z2 = 1;
        MASK_PORT.a2 = 1;


        if (X.New_Coord < 0) {
            MASK_PORT.x1 = 0x00;
            MASK_PORT.x_step = -X.New_Coord;
        } else {
            MASK_PORT.x1 = 0x01;
            MASK_PORT.x_step = X.New_Coord;
        }

        if (Y.New_Coord < 0) {
            MASK_PORT.y1 = 0x00;
            MASK_PORT.y_step = -Y.New_Coord;
        } else {
            MASK_PORT.y1 = 0x01;
            MASK_PORT.y_step = Y.New_Coord;
        }


        if (Z.New_Coord < 0) {
            MASK_PORT.z1 = 0x00;
            MASK_PORT.z_step = -Z.New_Coord;
        } else {
            MASK_PORT.z1 = 0x01;
            MASK_PORT.z_step = Z.New_Coord;
        }

        if (A.New_Coord < 0) {
            MASK_PORT.a1 = 0x00;
            MASK_PORT.a_step = -A.New_Coord;
        } else {
            MASK_PORT.a1 = 0x01;
            MASK_PORT.a_step = A.New_Coord;
        }
        qMacroStep (_add0, _addn, accel, scale);

    }


    /**
     * Interleaves the step edges of all axes in proportion to their step counts and adds one
     * interval to TimeTotal per pass; _addi0 and _addin are the start and end half-periods and
     * accel the ramp between them.
     */
    void qMacroStep(double _addi0, double _addin, double accel,double Laccel)
    {

        long steps_x =
                MASK_PORT.x_step;// Количество шаговых импульсов

        long steps_y =
                MASK_PORT.y_step;


        long steps_z =
                MASK_PORT.z_step;

        long steps_a =
                MASK_PORT.a_step;

        long curr_add = (long)_addi0;
        long curr_addn = (long)_addin;

        int icurr_glv_Accsign =  ((((accel) == 0) ? 0: 1));
        int icurr_glv_Brake = (accel < 0.0) ? 1 : 0; // замедление

        // Smallest nonzero step count; it stays 999999999 when no axis moves, in which case there
        // are no edges and the loop below never runs.
        long steps_min = 999999999L;

        if ( steps_x > 0) {
            steps_min = Math.min(steps_x,steps_min);
        }
        if ( steps_y > 0) {
            steps_min = Math.min(steps_y,steps_min);
        }
        if ( steps_z > 0) {
            steps_min = Math.min(steps_z,steps_min);
        }
        if ( steps_a > 0) {
            steps_min = Math.min(steps_a,steps_min);
        }


        // Each axis period is steps_min·1e6 divided by its own count, so the axis with the fewest
        // steps gets 1,000,000 ticks and busier axes proportionally fewer; with 100 X steps and 50
        // Y steps the periods are 500,000 and 1,000,000.
        long steps_min2 = steps_min * 1000000L;


        // Период импульсов каждой оси
        long steps_x2, steps_y2, steps_z2, steps_a2;

        if (steps_x > 0){
            steps_x2 = steps_min2 / steps_x;
        }else steps_x2 = 0;


        if (steps_y > 0) {
            steps_y2 = steps_min2 / steps_y;
        }else steps_y2 = 0;


        if (steps_z > 0) {
            steps_z2 = steps_min2 / steps_z;
        }else steps_z2 = 0;


        if (steps_a > 0) {
            steps_a2 = steps_min2 / steps_a;
        }else steps_a2 = 0;


        // Число фронтов импульсов (два на шаг)
        long round_x = steps_x+steps_x;
        long round_y = steps_y+steps_y;
        long round_z = steps_z+steps_z;
        long round_a = steps_a+steps_a;

        // Fixed point with scale 1e7 for curr_add = _addi0 / (accel·_addi0·n + 1); for _addi0 63
        // and accel 0.001, pass 100 gives 630000000 / 73000000 = 8 after long division.
        double accel_fixed = 10000000.0 * accel;
        long add_plus = (long)(curr_add * accel_fixed);
        long add_base = curr_add * 10000000L;

        long tick_x = steps_x2,
                tick_y = steps_y2,
                tick_z = steps_z2,
                tick_a = steps_a2;
        long step_n = 0;


        // Edges of every axis keep the loop going, so a move on Z or A adds its time too.
        while (round_x > 0 ||
                round_y > 0 || round_z > 0 || round_a > 0)
        {
            // Advances to the nearest pending edge: every axis still running loses the smallest
            // remaining tick count, capped at 1,000,000.
            long TickSteps = 1000000L;

            if ( 0 != tick_x ) TickSteps = Math.min(tick_x, 1000000L);
            if ( 0 != tick_y ) TickSteps = Math.min(tick_y, TickSteps);
            if ( 0 != tick_z ) TickSteps = Math.min(tick_z, TickSteps);
            if ( 0 != tick_a ) TickSteps = Math.min(tick_a, TickSteps);

            if ( 0 != tick_x ) tick_x -= TickSteps;
            if ( 0 != tick_y ) tick_y -= TickSteps;
            if ( 0 != tick_z ) tick_z -= TickSteps;
            if ( 0 != tick_a ) tick_a -= TickSteps;

            // An axis whose countdown has run out reloads its period and uses up one edge.
            if (tick_x <= 0 && 0 != steps_x2) {
                tick_x += steps_x2;
                round_x--;
            }
            if (tick_y <= 0 && 0 != steps_y2) {
                tick_y += steps_y2;
                round_y--;
            }
            if (tick_z <= 0 && 0 != steps_z2) {
                tick_z += steps_z2;
                round_z--;
            }
            if (tick_a <= 0 && 0 != steps_a2) {
                tick_a += steps_a2;
                round_a--;
            }

            // An axis with no edges left drops out, so its zero tick count no longer limits the
            // advance.
            if (0 == round_x) {tick_x = 0; steps_x2 = 0;};
            if (0 == round_y) {tick_y = 0; steps_y2 = 0;};
            if (0 == round_z) {tick_z = 0; steps_z2 = 0;};
            if (0 == round_a) {tick_a = 0; steps_a2 = 0;};

            // While ramping, the interval follows the fixed-point formula; once it passes the end
            // half-period (growing when braking, shrinking otherwise) it is clamped there and the
            // ramp stops.
            if	( 0 != icurr_glv_Accsign) {
                // On the first pass step_n is 0, so the interval starts at _addi0 exactly.
                curr_add = add_base / (add_plus * step_n + 10000000L);

                if (icurr_glv_Brake != 0 ? curr_add >= curr_addn : curr_add <= curr_addn){
                    curr_add = curr_addn;
                    icurr_glv_Accsign = 0;
                }

            }

            step_n++;
            TimeTotal += curr_add;// Суммарное время движения
        }
    }

    /**
     * Rounds half up by comparing the fraction above the floor with 0.5, so 62.5 gives 63 and -2.5
     * gives -2; the value passes through int, so results beyond int range saturate at its limits.
     */
    long Round (double value_raw){

        double down = Math.floor(value_raw);
        double up = Math.ceil(value_raw);
        double local= value_raw - down;
        int ret;

        if (local < 0.5) ret = (int)down;
        else ret = (int)up;

        return ret;
    }


    /**
     * Writes the chosen setting into InBuf from index 2: one byte, a four-byte float or int in
     * little-endian order (lowest byte at index 2), or up to 29 string bytes. One-byte and string
     * codes without a branch write nothing, while four-byte codes without a branch write 0.
     */
    public void parameter_to_buffer(int offset, byte[] InBuf){
        int size_block = get_size(offset);
        if(size_block == 1 ) {
            if (offset == Q_X_invert) InBuf[2] = X.invert;
            else if (offset == Q_Y_invert) InBuf[2] = Y.invert;
            else if (offset == Q_Z_invert) InBuf[2] = Z.invert;
            else if (offset == Q_A_invert) InBuf[2] = A.invert;
            else if (offset == M_CLEARNING) InBuf[2] = (byte)CLEARNING;


            else if (offset == M_TYPE) InBuf[2] = TYPE;
            else if (offset == M_WIFI_TYPE) InBuf[2] = WIFI;
        } else if(M_SPEED_MUL == offset || M_STEP_POINT == offset ||
                Q_X_mm == offset ||
                Q_Y_mm == offset ||
                Q_Z_mm == offset ||
                Q_A_mm == offset

        ) {
            // Float codes lie inside the four-byte range, so this branch must come before the int
            // one; the value is sent as its IEEE 754 bit pattern.
            float val = 0.0f;
            if (M_SPEED_MUL == offset) val = (float)SPEED_MUL;
            else if (M_STEP_POINT == offset) val = (float)STEP_POINT;
            else if (Q_X_mm == offset) val = X.mm;
            else if (Q_Y_mm == offset) val = Y.mm;
            else if (Q_Z_mm == offset) val = Z.mm;
            else if (Q_A_mm == offset) val = A.mm;

            int temp = Float.floatToIntBits(val);
            InBuf[5] = (byte) (temp >> 24);
            InBuf[4] = (byte) (temp >> 16);
            InBuf[3] = (byte) (temp >> 8);
            InBuf[2] = (byte) (temp);


        }else if(size_block == 4 ) {
            int val = 0;
            if (offset == Q_X_v_forsage) val = X.v_forsage;
            else if (offset == Q_X_v_start) val = X.v_start;
            else if (offset == Q_X_v_time) val = X.v_time;
            else if (offset == Q_Y_v_forsage) val = Y.v_forsage;
            else if (offset == Q_Y_v_start) val = Y.v_start;
            else if (offset == Q_Y_v_time) val = Y.v_time;
            else if (offset == Q_Z_v_forsage) val = Z.v_forsage;
            else if (offset == Q_Z_v_start) val = Z.v_start;
            else if (offset == Q_Z_v_time) val = Z.v_time;
            else if (offset == Q_A_v_forsage) val = A.v_forsage;
            else if (offset == Q_A_v_start) val = A.v_start;
            else if (offset == Q_A_v_time) val = A.v_time;

            else if (offset == M_PORT) val = PORT;
            else if (offset == M_RUN_STEP) val = RUN_STEP;

            InBuf[5]= (byte) (val >> 24);
            InBuf[4]= (byte) (val >> 16);
            InBuf[3]= (byte) (val >> 8);
            InBuf[2]= (byte) (val );

        } else if(size_block == 30 ){
            String outstr = "";

            if (offset == M_POINT_NAME) {
                outstr = POINT;
            }else if (offset == M_PASSWORD) {
                outstr = PASSWORD;
            }else if (offset == M_IP) {
                outstr = IP;
            }

            // getBytes uses the platform default charset, but the loop limit counts characters, so
            // it copies at most 29 bytes, and no more bytes than the string has characters.
            byte[] outbyte = outstr.getBytes();

            for (int i=0; i< 29;i++){
                if (i >= outstr.length()) break;
                InBuf[i+2] = outbyte[i];
            }

        }

    }

    /**
     * Reads one setting from the end of a buffer of at least 32 bytes: a one-byte value at index
     * 31, a float or int in big-endian order (the ByteBuffer default) at indices 28 to 31, or a
     * string stored backwards ending at index 31.
     */
    public void buffer_to_parameter(int offset,byte[] OutBuf){
        int size_block = get_size(offset);

        if(size_block == 1 ) {
            // The unsigned 0 to 255 value is cast back to byte for storage, so byte fields keep
            // the raw bit pattern.
            int int_value = OutBuf[31];
            if(OutBuf[31] < 0) int_value = OutBuf[31]+256;

            if (offset == Q_X_invert) X.invert = (byte)(int_value);
            else if (offset == Q_Y_invert) Y.invert = (byte)(int_value);
            else if (offset == Q_Z_invert) Z.invert = (byte)(int_value);
            else if (offset == Q_A_invert) A.invert = (byte)(int_value);

            else if (offset == M_CLEARNING) CLEARNING = (byte)(int_value);
            else if (offset == M_TYPE) TYPE = (byte)(int_value);
            else if (offset == M_WIFI_TYPE) WIFI =  (byte)(int_value);
        }else if(M_SPEED_MUL == offset || M_STEP_POINT == offset ||
                Q_X_mm == offset ||
                Q_Y_mm == offset ||
                Q_Z_mm == offset ||
                Q_A_mm == offset

        ) {

            ByteBuffer wrapped = ByteBuffer.wrap(OutBuf);
            float value =  wrapped.getFloat(28) ;

            if (M_SPEED_MUL == offset) SPEED_MUL = value;
            else if (M_STEP_POINT == offset) STEP_POINT = value;
            else if (Q_X_mm == offset) X.mm = value;
            else if (Q_Y_mm == offset) Y.mm = value;
            else if (Q_Z_mm == offset) Z.mm = value;
            else if (Q_A_mm == offset) A.mm = value;

        }else if(size_block == 4 ) {

            ByteBuffer wrapped = ByteBuffer.wrap(OutBuf);
            int value =  wrapped.getInt(28) ;

            if (offset == Q_X_v_forsage) X.v_forsage = value;
            else if (offset == Q_X_v_start) X.v_start = value;
            else if (offset == Q_X_v_time) X.v_time = value;
            else if (offset == Q_Y_v_forsage) Y.v_forsage = value;
            else if (offset == Q_Y_v_start) Y.v_start = value;
            else if (offset == Q_Y_v_time) Y.v_time = value;
            else if (offset == Q_Z_v_forsage) Z.v_forsage = value;
            else if (offset == Q_Z_v_start) Z.v_start = value;
            else if (offset == Q_Z_v_time) Z.v_time = value;
            else if (offset == Q_A_v_forsage) A.v_forsage = value;
            else if (offset == Q_A_v_start) A.v_start = value;
            else if (offset == Q_A_v_time) A.v_time = value;

            else if (offset == M_PORT) PORT = value;
            else if (offset == M_RUN_STEP) RUN_STEP = value;

        } else if(size_block == 30 ){
            // Строка хранится в буфере в обратном порядке, с конца
            byte[] arrayU = new byte[30];
            int temp = 0;
            // Reads from index 31 downward, so OutBuf[31] is the first character; it stops at a
            // zero or negative byte, or right after a byte whose predecessor is zero, and takes at
            // most 30 bytes. For example, a at 31, b at 30 and 0 at 29 give "ab".
            for (int i = 31; i > 1; i--) {
                if (OutBuf[i] <= 0) break;
                arrayU[31 - i] = OutBuf[i];
                if(OutBuf[i-1] == 0) i=1;
                temp++;
            }
            // Decodes only the temp bytes collected, using the platform default charset.
            String outstr = new String(arrayU, 0, temp);



            if      (offset == M_POINT_NAME) {
                POINT =outstr;
            }else if (offset == M_PASSWORD) {
                PASSWORD = outstr;
            }else if (offset == M_IP) {
                IP = outstr;
            }

        }
    }

    /**
     * Copies all eight fields of sS into dS, leaving the two records as separate objects.
     */
    void speed_equally(SPEED dS, SPEED sS){
        dS.start		= 	sS.start		;
        dS.forsage	= 	sS.forsage	;
        dS.end		= 	sS.end		;
        dS.a		= 	sS.a		;
        dS.Vx_end	= 	sS.Vx_end	;
        dS.Vy_end	= 	sS.Vy_end	;
        dS.Vz_end	= 	sS.Vz_end	;
        dS.Va_end	= 	sS.Va_end	;
    }

    /**
     * Maps an offset code to its field size: below 15 one byte, 15 to 39 four bytes, and 40 and
     * above a 30-byte string.
     */
    int get_size(int offset){
        int size_block;

        if (offset < 15) size_block = 1;
        else if (offset < 40) size_block = 4;
        else size_block = 30;

        return size_block;
    }


}
